/*
 * Teradata dialect of the FactoryBase SQL generator. Expressions render through a
 * TeradataStatementVisitor bound to the expression's parent column, table names go through
 * TableNameDealer, and limits become QUALIFY clauses through TeradataLimitFactory. pModelToSQL
 * wraps the model's first table, and pTableToSQL builds each table's SELECT. Both hand off to the
 * base class whenever the table asks for the base model.
 */
package com.valdarex.tempo.datasource.type.teradata.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.Relation;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;

import java.util.List;
import java.util.Map;

public class TeradataPFactory extends FactoryBase {
    @Override
    public String statmentToSQL(Expression expr)throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr,new TeradataStatementVisitor(expr.getParent(),getDbType()),this);
    }

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealTeradataName(originName,schema,catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return TeradataLimitFactory.limitToSQL(this, limit, modelSql);

    }

    /**
     * Only the first table of the model is used. A table with relations, of SQL type, or without
     * columns is wrapped; any other table returns its rendered SQL unchanged.
     */
    @Override
    protected String pModelToSQL(PModel model) throws SqlGeneratorException {
        PTable table=model.getTables().get(0);
        if(table.isUseBaseModel()){
            return super.pModelToSQL(model);
        }
        StringBuilder sb=new StringBuilder();
        if( (table.getTablesRelations()!=null&&table.getTablesRelations().size()>0) || table.getType()==SQLTable.EPTableType.SQL || table.getColumns()==null||table.getColumns().isEmpty() ){
            String orderSql=orderToSQL(model.getOrder());
            String orderConvertSql="";
            // A model order becomes a ROW_NUMBER column named by SYS_COLUMN_PREFIX_RN, placed
            // ahead of *. If orderToSQL gives "a DESC", the text is ROW_NUMBER() OVER( ORDER BY a
            // DESC) AS TEMPO_SP_OWER_PREFIX_TD_RN followed by a comma.
            if(!orderSql.equals("")){
                orderConvertSql="ROW_NUMBER() OVER( ORDER BY "+orderSql+") AS "+TeradataLimitFactory.SYS_COLUMN_PREFIX_RN+",";
            }
            String tableSql=tableToSQL(table, PTable.ET_UNDER_TYPE.MODEL);
            // Rendered SQL equal to the bare name is selected from directly, and only this case
            // gets the order column. Anything else becomes a subquery aliased with changeToAlias.
            if(table.getName().equals(tableSql)){
                sb.append(" SELECT ");
                sb.append(" ");
                sb.append(orderConvertSql);
                sb.append(" ");
                sb.append("*");
                sb.append(" ");
                sb.append(" FROM ");
                sb.append(" "+tableSql+" ");
            }else{
                sb.append(" SELECT ");
                sb.append(" ");
                sb.append("*");
                sb.append(" ");
                sb.append(" FROM ");
                sb.append(" ( ");
                sb.append(" ");
                sb.append( tableSql);
                sb.append(" ");
                sb.append(" ) ");
                sb.append(" "+changeToAlias(table.getName()));
            }
        }else{
            sb.append(tableToSQL(table,PTable.ET_UNDER_TYPE.MODEL));
        }
        return sb.toString();
    }

    /**
     * Builds a table's SQL in this order: validation, the SQL-type case, a shortcut to the bare
     * name, then SELECT columns FROM a source, then the filter.
     */
    @Override
    public String pTableToSQL(PTable table, PTable.ET_UNDER_TYPE type) throws SqlGeneratorException {
        if(table.isUseBaseModel()){
            return super.pTableToSQL(table,type);
        }

        if(table.getName()==null){
            throw new SqlGeneratorException("Table对象的名称(name)不能为空(null)!");
        }

        //sql版本
        if( (table.getSql()!=null&& !table.getSql().trim().isEmpty()) &&  table.getType() !=SQLTable.EPTableType.SQL){
            throw new SqlGeneratorException("Table对象的类不是SQL类型，但是SQL属性值不为空，请将Table类型设置为:SQLTable.EPTableType.SQL");
        }

        Map<String,Column> columns=table.getColumnsMap();
        StringBuilder sbTC=new StringBuilder();
        // SQL-type tables return early with no filter or relations applied. The result is the text
        // alone or, when columns are mapped, those columns selected from it as an aliased
        // subquery.
        if(table.getType() ==SQLTable.EPTableType.SQL) {
            if(columns==null||columns.size()==0){
                sbTC.append(table.getSql());
            }else {
                sbTC.append(" SELECT ");
                sbTC.append(mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE));
                sbTC.append(" FROM ");
                sbTC.append(" ( ");
                sbTC.append(table.getSql());
                sbTC.append(" ) ");
                sbTC.append(changeToAlias(table.getName()));
            }
            return sbTC.toString();
        }
        String filterSQL=filterToSQL(table.getFilter());
        List<Relation> relations=table.getTablesRelations();
        String relationSql=relationsToSQL(relations);
        boolean haPTables=hasParentTables(table);
        //如果只是作为子表存在（被pMode调用），并且表内的列为全orign类型
        if(type== PTable.ET_UNDER_TYPE.TABLE && relationSql.equals("") && filterSQL.equals("") && isAllOrign(columns) && !haPTables){
            return dealTableName(table.getName(), table.getSchema(), table.getCatalog());
        }
        sbTC.append(" SELECT ");
        if(columns==null||columns.size()==0){
            sbTC.append(" * ");
        }else {
            sbTC.append(mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE));
        }
        sbTC.append(" FROM ");
        // The source is chosen in this order: relation joins first, then a single parent table as
        // an aliased subquery, then the table's own qualified name.
        if(!relationSql.equals("")){
            sbTC.append(relationSql);
        }else if(haPTables){
            // Several parent tables with no relation between them cannot be joined, so they are
            // rejected.
            if(table.getTables().size()>1){
                throw new SqlGeneratorException("多个父表间没有包含连接关系!");
            }
            sbTC.append(" ( ");
            sbTC.append(tableToSQL(table.getTables().get(0), PTable.ET_UNDER_TYPE.TABLE));
            sbTC.append(" ) ");
            sbTC.append(" "+changeToAlias(table.getName()));
        }else{
            sbTC.append(dealTableName(table.getName(), table.getSchema(), table.getCatalog()));
        }

        // A nested filter wraps the whole select, so its WHERE sees the inner query's output
        // columns rather than the source's. Otherwise the filter is appended directly.
        if(table.isFilterNest()){

            if(!filterSQL.equals("")){
                StringBuilder selectPackBuilder= new StringBuilder();
                selectPackBuilder.append(" SELECT ");
                selectPackBuilder.append(" ");
                selectPackBuilder.append("*");
                selectPackBuilder.append(" ");
                selectPackBuilder.append(" FROM ");
                selectPackBuilder.append(" ( ");
                selectPackBuilder.append(sbTC);
                selectPackBuilder.append(" ) ");
                selectPackBuilder.append(" ");
                selectPackBuilder.append(changeToAlias(table.getName()));
                selectPackBuilder.append(" ");
                selectPackBuilder.append(" WHERE ");
                selectPackBuilder.append(filterSQL);
                sbTC=selectPackBuilder;
            }
        }else{
            if(!filterSQL.equals("")){
                sbTC.append(" WHERE ");
                sbTC.append(filterSQL);
            }

        }
        return sbTC.toString();

    }
}
