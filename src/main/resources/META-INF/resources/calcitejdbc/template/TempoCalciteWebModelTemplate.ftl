{
  "version": "1.0",
  "defaultSchema": "${defaultSchema}",
  "schemas": [
    {
      "type": "custom",
      "name": "${schemasName}",
      "factory": "com.valdarex.tempo.calcite.jdbc.struct.MemorySchemaFactory",
      "operand": {
        "dataStructsBundle": "${dataStructsBundle}",
        "sqlParams": "${sqlParams}",
        "httpHeads": "${httpHeads}"
      },
      "functions": [
        {
          "name": "TEMPO_FUNCTIONS",
          "className": "com.valdarex.tempo.calcite.jdbc.struct.UDFOperator",
          "methodName": "*"
        }
      ]
    }
  ]
}
