package com.valdarex.tempo.calcite.jdbc;

import com.valdarex.tempo.calcite.jdbc.model.DataStructColumn;
import com.valdarex.tempo.calcite.jdbc.model.DataStructModel;
import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundle;
import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundleUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * Calcite 连接的元数据，表与列的说明(REMARKS)取自数据结构模型：表为模型的 title，列为其 desc。
 */
public class TempoCalciteDatabaseMetaData implements DatabaseMetaData {

	private final DatabaseMetaData meta;

	/** remarks by upper-case table name, and by table name + "." + column name */
	private final Map<String, String> remarks = new HashMap<String, String>();

	public TempoCalciteDatabaseMetaData(DatabaseMetaData meta, String dataStruct) {
		this.meta = meta;
		if (dataStruct != null) {
			DataStructsBundle bundle = DataStructsBundleUtil.dSer(dataStruct);
			for (DataStructModel model : bundle.getModels().values()) {
				String table = model.getName().toUpperCase();
				remarks.put(table, model.getTitle());
				for (DataStructColumn column : model.getColumns()) {
					remarks.put(table + "." + column.getName().toUpperCase(), column.getDesc());
				}
			}
		}
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		return withRemarks(meta.getTables(catalog, schemaPattern, tableNamePattern, types), false);
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		return withRemarks(meta.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern), true);
	}

	/** a copy of the rows with REMARKS filled from the models where the driver gives none */
	private ResultSet withRemarks(ResultSet source, boolean columns) throws SQLException {
		SimpleResultSet copy = new SimpleResultSet();
		try {
			ResultSetMetaData md = source.getMetaData();
			int count = md.getColumnCount();
			int remarksAt = -1;
			int tableAt = -1;
			int columnAt = -1;
			for (int i = 1; i <= count; i++) {
				String label = md.getColumnLabel(i);
				copy.addColumn(label, md.getColumnType(i), md.getPrecision(i), md.getScale(i));
				if ("REMARKS".equalsIgnoreCase(label)) {
					remarksAt = i;
				} else if ("TABLE_NAME".equalsIgnoreCase(label)) {
					tableAt = i;
				} else if ("COLUMN_NAME".equalsIgnoreCase(label)) {
					columnAt = i;
				}
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			while (source.next()) {
				Object[] row = new Object[count];
				for (int i = 1; i <= count; i++) {
					row[i - 1] = source.getObject(i);
				}
				if (remarksAt > 0 && tableAt > 0 && row[remarksAt - 1] == null) {
					String key = String.valueOf(row[tableAt - 1]).toUpperCase();
					if (columns && columnAt > 0) {
						key += "." + String.valueOf(row[columnAt - 1]).toUpperCase();
					}
					row[remarksAt - 1] = remarks.get(key);
				}
				rows.add(row);
			}
			for (Object[] row : rows) {
				copy.addRow(row);
			}
		} finally {
			source.close();
		}
		return copy;
	}

	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		return meta.allProceduresAreCallable();
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		return meta.allTablesAreSelectable();
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return meta.autoCommitFailureClosesAllResultSets();
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return meta.dataDefinitionCausesTransactionCommit();
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return meta.dataDefinitionIgnoredInTransactions();
	}

	@Override
	public boolean deletesAreDetected(int arg0) throws SQLException {
		return meta.deletesAreDetected(arg0);
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return meta.doesMaxRowSizeIncludeBlobs();
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return meta.generatedKeyAlwaysReturned();
	}

	@Override
	public ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return meta.getAttributes(arg0, arg1, arg2, arg3);
	}

	@Override
	public ResultSet getBestRowIdentifier(String arg0, String arg1, String arg2, int arg3, boolean arg4) throws SQLException {
		return meta.getBestRowIdentifier(arg0, arg1, arg2, arg3, arg4);
	}

	@Override
	public String getCatalogSeparator() throws SQLException {
		return meta.getCatalogSeparator();
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		return meta.getCatalogTerm();
	}

	@Override
	public ResultSet getCatalogs() throws SQLException {
		return meta.getCatalogs();
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		return meta.getClientInfoProperties();
	}

	@Override
	public ResultSet getColumnPrivileges(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return meta.getColumnPrivileges(arg0, arg1, arg2, arg3);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return meta.getConnection();
	}

	@Override
	public ResultSet getCrossReference(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) throws SQLException {
		return meta.getCrossReference(arg0, arg1, arg2, arg3, arg4, arg5);
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		return meta.getDatabaseMajorVersion();
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		return meta.getDatabaseMinorVersion();
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		return meta.getDatabaseProductName();
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		return meta.getDatabaseProductVersion();
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		return meta.getDefaultTransactionIsolation();
	}

	@Override
	public int getDriverMajorVersion() {
		return meta.getDriverMajorVersion();
	}

	@Override
	public int getDriverMinorVersion() {
		return meta.getDriverMinorVersion();
	}

	@Override
	public String getDriverName() throws SQLException {
		return meta.getDriverName();
	}

	@Override
	public String getDriverVersion() throws SQLException {
		return meta.getDriverVersion();
	}

	@Override
	public ResultSet getExportedKeys(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getExportedKeys(arg0, arg1, arg2);
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		return meta.getExtraNameCharacters();
	}

	@Override
	public ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return meta.getFunctionColumns(arg0, arg1, arg2, arg3);
	}

	@Override
	public ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getFunctions(arg0, arg1, arg2);
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException {
		return meta.getIdentifierQuoteString();
	}

	@Override
	public ResultSet getImportedKeys(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getImportedKeys(arg0, arg1, arg2);
	}

	@Override
	public ResultSet getIndexInfo(String arg0, String arg1, String arg2, boolean arg3, boolean arg4) throws SQLException {
		return meta.getIndexInfo(arg0, arg1, arg2, arg3, arg4);
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException {
		return meta.getJDBCMajorVersion();
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		return meta.getJDBCMinorVersion();
	}

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		return meta.getMaxBinaryLiteralLength();
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		return meta.getMaxCatalogNameLength();
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		return meta.getMaxCharLiteralLength();
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		return meta.getMaxColumnNameLength();
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		return meta.getMaxColumnsInGroupBy();
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		return meta.getMaxColumnsInIndex();
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		return meta.getMaxColumnsInOrderBy();
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		return meta.getMaxColumnsInSelect();
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		return meta.getMaxColumnsInTable();
	}

	@Override
	public int getMaxConnections() throws SQLException {
		return meta.getMaxConnections();
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		return meta.getMaxCursorNameLength();
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		return meta.getMaxIndexLength();
	}

	@Override
	public long getMaxLogicalLobSize() throws SQLException {
		return meta.getMaxLogicalLobSize();
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		return meta.getMaxProcedureNameLength();
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		return meta.getMaxRowSize();
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		return meta.getMaxSchemaNameLength();
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		return meta.getMaxStatementLength();
	}

	@Override
	public int getMaxStatements() throws SQLException {
		return meta.getMaxStatements();
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		return meta.getMaxTableNameLength();
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		return meta.getMaxTablesInSelect();
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		return meta.getMaxUserNameLength();
	}

	@Override
	public String getNumericFunctions() throws SQLException {
		return meta.getNumericFunctions();
	}

	@Override
	public ResultSet getPrimaryKeys(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getPrimaryKeys(arg0, arg1, arg2);
	}

	@Override
	public ResultSet getProcedureColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return meta.getProcedureColumns(arg0, arg1, arg2, arg3);
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		return meta.getProcedureTerm();
	}

	@Override
	public ResultSet getProcedures(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getProcedures(arg0, arg1, arg2);
	}

	@Override
	public ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		return meta.getPseudoColumns(arg0, arg1, arg2, arg3);
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return meta.getResultSetHoldability();
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return meta.getRowIdLifetime();
	}

	@Override
	public String getSQLKeywords() throws SQLException {
		return meta.getSQLKeywords();
	}

	@Override
	public int getSQLStateType() throws SQLException {
		return meta.getSQLStateType();
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		return meta.getSchemaTerm();
	}

	@Override
	public ResultSet getSchemas(String arg0, String arg1) throws SQLException {
		return meta.getSchemas(arg0, arg1);
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		return meta.getSchemas();
	}

	@Override
	public String getSearchStringEscape() throws SQLException {
		return meta.getSearchStringEscape();
	}

	@Override
	public String getStringFunctions() throws SQLException {
		return meta.getStringFunctions();
	}

	@Override
	public ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getSuperTables(arg0, arg1, arg2);
	}

	@Override
	public ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getSuperTypes(arg0, arg1, arg2);
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		return meta.getSystemFunctions();
	}

	@Override
	public ResultSet getTablePrivileges(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getTablePrivileges(arg0, arg1, arg2);
	}

	@Override
	public ResultSet getTableTypes() throws SQLException {
		return meta.getTableTypes();
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		return meta.getTimeDateFunctions();
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException {
		return meta.getTypeInfo();
	}

	@Override
	public ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException {
		return meta.getUDTs(arg0, arg1, arg2, arg3);
	}

	@Override
	public String getURL() throws SQLException {
		return meta.getURL();
	}

	@Override
	public String getUserName() throws SQLException {
		return meta.getUserName();
	}

	@Override
	public ResultSet getVersionColumns(String arg0, String arg1, String arg2) throws SQLException {
		return meta.getVersionColumns(arg0, arg1, arg2);
	}

	@Override
	public boolean insertsAreDetected(int arg0) throws SQLException {
		return meta.insertsAreDetected(arg0);
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException {
		return meta.isCatalogAtStart();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return meta.isReadOnly();
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return meta.isWrapperFor(arg0);
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		return meta.locatorsUpdateCopy();
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		return meta.nullPlusNonNullIsNull();
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return meta.nullsAreSortedAtEnd();
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		return meta.nullsAreSortedAtStart();
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		return meta.nullsAreSortedHigh();
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		return meta.nullsAreSortedLow();
	}

	@Override
	public boolean othersDeletesAreVisible(int arg0) throws SQLException {
		return meta.othersDeletesAreVisible(arg0);
	}

	@Override
	public boolean othersInsertsAreVisible(int arg0) throws SQLException {
		return meta.othersInsertsAreVisible(arg0);
	}

	@Override
	public boolean othersUpdatesAreVisible(int arg0) throws SQLException {
		return meta.othersUpdatesAreVisible(arg0);
	}

	@Override
	public boolean ownDeletesAreVisible(int arg0) throws SQLException {
		return meta.ownDeletesAreVisible(arg0);
	}

	@Override
	public boolean ownInsertsAreVisible(int arg0) throws SQLException {
		return meta.ownInsertsAreVisible(arg0);
	}

	@Override
	public boolean ownUpdatesAreVisible(int arg0) throws SQLException {
		return meta.ownUpdatesAreVisible(arg0);
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return meta.storesLowerCaseIdentifiers();
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return meta.storesLowerCaseQuotedIdentifiers();
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return meta.storesMixedCaseIdentifiers();
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return meta.storesMixedCaseQuotedIdentifiers();
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return meta.storesUpperCaseIdentifiers();
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return meta.storesUpperCaseQuotedIdentifiers();
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return meta.supportsANSI92EntryLevelSQL();
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		return meta.supportsANSI92FullSQL();
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return meta.supportsANSI92IntermediateSQL();
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return meta.supportsAlterTableWithAddColumn();
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return meta.supportsAlterTableWithDropColumn();
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		return meta.supportsBatchUpdates();
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return meta.supportsCatalogsInDataManipulation();
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return meta.supportsCatalogsInIndexDefinitions();
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return meta.supportsCatalogsInPrivilegeDefinitions();
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return meta.supportsCatalogsInProcedureCalls();
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return meta.supportsCatalogsInTableDefinitions();
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		return meta.supportsColumnAliasing();
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		return meta.supportsConvert();
	}

	@Override
	public boolean supportsConvert(int arg0, int arg1) throws SQLException {
		return meta.supportsConvert(arg0, arg1);
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		return meta.supportsCoreSQLGrammar();
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return meta.supportsCorrelatedSubqueries();
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return meta.supportsDataDefinitionAndDataManipulationTransactions();
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return meta.supportsDataManipulationTransactionsOnly();
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return meta.supportsDifferentTableCorrelationNames();
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return meta.supportsExpressionsInOrderBy();
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return meta.supportsExtendedSQLGrammar();
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		return meta.supportsFullOuterJoins();
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		return meta.supportsGetGeneratedKeys();
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		return meta.supportsGroupBy();
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return meta.supportsGroupByBeyondSelect();
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		return meta.supportsGroupByUnrelated();
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return meta.supportsIntegrityEnhancementFacility();
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		return meta.supportsLikeEscapeClause();
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		return meta.supportsLimitedOuterJoins();
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return meta.supportsMinimumSQLGrammar();
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return meta.supportsMixedCaseIdentifiers();
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return meta.supportsMixedCaseQuotedIdentifiers();
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		return meta.supportsMultipleOpenResults();
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		return meta.supportsMultipleResultSets();
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		return meta.supportsMultipleTransactions();
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		return meta.supportsNamedParameters();
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		return meta.supportsNonNullableColumns();
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return meta.supportsOpenCursorsAcrossCommit();
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return meta.supportsOpenCursorsAcrossRollback();
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return meta.supportsOpenStatementsAcrossCommit();
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return meta.supportsOpenStatementsAcrossRollback();
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		return meta.supportsOrderByUnrelated();
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		return meta.supportsOuterJoins();
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		return meta.supportsPositionedDelete();
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		return meta.supportsPositionedUpdate();
	}

	@Override
	public boolean supportsRefCursors() throws SQLException {
		return meta.supportsRefCursors();
	}

	@Override
	public boolean supportsResultSetConcurrency(int arg0, int arg1) throws SQLException {
		return meta.supportsResultSetConcurrency(arg0, arg1);
	}

	@Override
	public boolean supportsResultSetHoldability(int arg0) throws SQLException {
		return meta.supportsResultSetHoldability(arg0);
	}

	@Override
	public boolean supportsResultSetType(int arg0) throws SQLException {
		return meta.supportsResultSetType(arg0);
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		return meta.supportsSavepoints();
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return meta.supportsSchemasInDataManipulation();
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return meta.supportsSchemasInIndexDefinitions();
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return meta.supportsSchemasInPrivilegeDefinitions();
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return meta.supportsSchemasInProcedureCalls();
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return meta.supportsSchemasInTableDefinitions();
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		return meta.supportsSelectForUpdate();
	}

	@Override
	public boolean supportsSharding() throws SQLException {
		return meta.supportsSharding();
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		return meta.supportsStatementPooling();
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return meta.supportsStoredFunctionsUsingCallSyntax();
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		return meta.supportsStoredProcedures();
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return meta.supportsSubqueriesInComparisons();
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		return meta.supportsSubqueriesInExists();
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		return meta.supportsSubqueriesInIns();
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return meta.supportsSubqueriesInQuantifieds();
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		return meta.supportsTableCorrelationNames();
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int arg0) throws SQLException {
		return meta.supportsTransactionIsolationLevel(arg0);
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		return meta.supportsTransactions();
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		return meta.supportsUnion();
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		return meta.supportsUnionAll();
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return meta.unwrap(arg0);
	}

	@Override
	public boolean updatesAreDetected(int arg0) throws SQLException {
		return meta.updatesAreDetected(arg0);
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		return meta.usesLocalFilePerTable();
	}

	@Override
	public boolean usesLocalFiles() throws SQLException {
		return meta.usesLocalFiles();
	}

}
