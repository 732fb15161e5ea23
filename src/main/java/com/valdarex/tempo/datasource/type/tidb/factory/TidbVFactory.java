/*
 * Turns a PTable model into TiDB SELECT text, including its columns, joins, filter, grouping,
 * ordering and a trailing MySQL-style limit clause. pTableToSQL first checks the tables joined by
 * the model's relations and sets a cached flag on them. When that check returns true it hands the
 * whole job to the base factory; otherwise pTableToSqlNoLimit builds the query here. Before any
 * join text is produced, dealRelationExpression rewrites each joined table's column expressions in
 * place so that they use qualified names. The later steps (relationsToSQL2, getKeyName,
 * mapRelationColumnsToSql) then render those rewritten expressions, so the rewrite has to happen
 * first.
 */
package com.valdarex.tempo.datasource.type.tidb.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.ConnectionKey;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.GroupColumns;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.PTable.ET_UNDER_TYPE;
import com.valdarex.tempo.sql.model.core.Relation;
import com.valdarex.tempo.sql.model.core.SQLTable.EPTableType;
import com.valdarex.tempo.sql.model.core.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TidbVFactory extends VFactoryBase {

  public String statmentToSQL(Expression expr) throws SqlGeneratorException {
    // Expressions are rendered by a TiDB visitor built from the expression's parent and this
    // factory's database type, with this factory passed along as well.
    return
        StatementAdapter.statmentToSQL(expr, new TidbStatementVisitor(expr.getParent(), getDbType()), this);
  }

  //根据是否包含schema,catalog处理bTable的名字
  protected String dealTableName(String originName, String schema, String catalog) {
    // Uses the MySQL naming rule, which TiDB shares, to combine the schema and catalog with the
    // name.
    return TableNameDealer.dealMysqlName(originName, schema, catalog);
  }

  @Override
  public String pTableToSQL(PTable table, ET_UNDER_TYPE type)
      throws SqlGeneratorException {
    //关联表中是否存在非分区键关联的SQLTable ，并统一Relation内部与外部PTable的isNormalTable
    if (isRelationHasSqlTable(table)) {
      // A true result, including the cached flag or the single-table case, sends the whole table,
      // limit included, to the base implementation.
      return super.pTableToSQL(table, type);
    }
    String pSql = pTableToSqlNoLimit(table, type); //把非Limit部分生成SQL
    if (table.getLimit() == null) {
      return pSql;
    }
    return limitToSQL(table.getLimit(), pSql);
  }

  //判断关联查询是否为分区键关联，单表或非关联查询直接返回true
  private boolean isRelationHasSqlTable(PTable table) throws SqlGeneratorException {
    // A flag that is already set, for example by an earlier call on a parent table, is returned
    // without scanning the relations again.
    if (table.isNormalTable() != null) {
      return table.isNormalTable();
    }
    List<Table> tables = table.getTables();
    if (tables != null && tables.size() > 0) {
      List<Relation> relations = table.getTablesRelations();
      if (relations != null && relations.size() > 0) {
        boolean isOK = false;
        // Once isOK becomes true it stays true. The inner breaks only stop the scan of one child
        // list; the outer loop ends early only when a table has no column map.
        for (Relation relation : relations) {
          Table sourceTable = relation.getSourceTable();
          if (sourceTable.getColumnsMap() == null) { //cloumnsMap为空时直接判定为true
            isOK = true;
            break;
          }
          // Assumes every relation side, and each of its child tables, is a PTable; any other
          // Table type fails with a ClassCastException here.
          PTable sourcePTable = (PTable) sourceTable;
          List<Table> sourcePTables = sourcePTable.getTables();
          if (sourcePTables != null) {
            for (Table t : sourcePTables) {
              PTable item = (PTable) t;
              if (item.getType() == EPTableType.SQL) {
                isOK = true;
                break;
              }
            }
          }
          Table targetTable = relation.getTargetTable();
          if (targetTable.getColumnsMap() == null) { //cloumnsMap为空时直接判定为true
            isOK = true;
            break;
          }
          PTable targetPTable = (PTable) relation.getTargetTable();
          List<Table> targetPTables = targetPTable.getTables();
          if (targetPTables != null) {
            for (Table t : targetPTables) {
              PTable item = (PTable) t;
              if (item.getType() == EPTableType.SQL) {
                isOK = true;
                break;
              }
            }
          }
        }
        // Writes the verdict onto every child table and both sides of every relation, so nested
        // calls reuse it through the cached check above. The table passed in is not flagged
        // itself.
        for (Table tableItem : table.getTables()) {
          ((PTable) tableItem).setNormalTable(isOK);
        }
        for (Relation relation : table.getTablesRelations()) {
          ((PTable) relation.getSourceTable()).setNormalTable(isOK);
          ((PTable) relation.getTargetTable()).setNormalTable(isOK);
        }
        table.setTables(tables);
        return isOK;
      }
    }

    // Reached when the table has no child tables or no relations.
    return true;
  }

  public String changeToAlias(String sourceName) {
    // Example: if the hash code were -42, the value becomes "T42" and the method returns "T_T42".
    // Equal names always produce the same alias, and different names may collide.
    String alias = String.valueOf(sourceName.hashCode());
    //负号替换为T, 保证别名只含字母数字.
    alias = alias.replace("-", "T");
    return "T_" + alias;
  }

  private String pTableToSqlNoLimit(PTable table, ET_UNDER_TYPE type)
      throws SqlGeneratorException {
    if (table.getName() == null) {
      throw new SqlGeneratorException("Table对象的名称(name)不能为空(null)!");
    }
    // SQL text is allowed only on tables typed SQL; blank or whitespace-only text is ignored.
    if (table.getSql() != null && !table.getSql().trim().isEmpty()) {
      if (table.getType() != EPTableType.SQL) {
        throw new SqlGeneratorException("Table对象的类不是SQL类型，但是SQL属性值不为空，请将Table类型设置为:SQLTable.EPTableType.SQL");
      }
    }
    if (type == ET_UNDER_TYPE.RELATION) {
      // Inside a join only the bare table name is needed, because relationsToSQL2 appends the
      // alias itself.
      return dealTableName(table.getName(), table.getSchema(), table.getCatalog());
    }
    Map<String, Column> columns = table.getColumnsMap();
    StringBuilder sbTC = new StringBuilder();
    //SQL类型的PTable处理
    if (table.getType() == EPTableType.SQL) {
      if (columns == null || columns.size() == 0) {
        //如果没有任何的列信息，直接使用SQL
        sbTC.append(table.getSql());
      } else {
        // A SQL table that has columns is wrapped as a derived table, so that the column
        // expressions are applied over its result.
        sbTC.append(" SELECT " + mapColumnsToSql(columns, ",", Column.EUNDER_TYPE.TABLE) + " FROM "
            + " ( " + table.getSql() + " ) " + changeToAlias(table));
      }
      return sbTC.toString();
    }
    String filterSQL = filterToSQL(table.getFilter());
    List<Relation> relations = table.getTablesRelations();
    // Mutates the column expressions of both sides of each relation; the relation SQL below
    // depends on this.
    relations = dealRelationExpression(relations, columns);
    String relationSql = relationsToSQL2(relations);
    boolean _haPTables = hasParentTables(table);
    // A plain table with no joins, no filter, no parent tables and only original columns needs no
    // SELECT, so the bare name is returned.
    if (
        type == ET_UNDER_TYPE.TABLE && relationSql.equals("") && filterSQL.equals("") && isAllOrign(columns)
            && !_haPTables
    ) {
      return dealTableName(table.getName(), table.getSchema(), table.getCatalog());
    }
    sbTC.append(" SELECT ");
//======================== 处理SelectClause部 的列
    if (columns == null || columns.size() == 0) {
      sbTC.append(" * ");
    } else {
      //判定，如果是关联查询，表达式需要重新处理
      Column.EUNDER_TYPE _type = relations != null && relations.size() > 0 ? Column.EUNDER_TYPE.RELATION
          : Column.EUNDER_TYPE.TABLE;
      if (relations != null && relations.size() > 0) {
        sbTC.append(mapRelationColumnsToSql(relations, columns));
      } else {
        sbTC.append(mapColumnsToSql(columns, ",", _type));
      }
    }

//======================== 处理FromClause部
    sbTC.append(" FROM ");
    if (!relationSql.equals("")) {
      sbTC.append(relationSql);
    } else if (_haPTables) {
      // With no relations, only one parent table can be used as the FROM source; a second one has
      // no join condition to attach to it.
      if (table.getTables().size() > 1) {
        throw new SqlGeneratorException("多个父表间没有包含连接关系!");
      }
      sbTC.append(" ( " + tableToSQL(table.getTables().get(0), ET_UNDER_TYPE.TABLE) + " ) ");
      sbTC.append(" " + changeToAlias(table));
    } else {
      sbTC.append(dealTableName(table.getName(), table.getSchema(), table.getCatalog()));
    }
//======================== 处理GroupClause部
    String dimensionGroupSql = "";
    GroupColumns dim = table.getGroupColumns();
    if (null != dim) {
      dimensionGroupSql = groupColumnsToSQL(dim);
    }
    // The WHERE clause is added later, but it must come before GROUP BY. This index records the
    // point just after FROM so that it can be inserted there.
    int whereIndex = sbTC.length();
    if (!dimensionGroupSql.equals("")) {
      sbTC.append(" GROUP BY " + dimensionGroupSql);
    }
//======================== 处理WhereClause部
    //过滤需要语句嵌套的情况.
    if (table.isFilterNest()) {
      if (!filterSQL.equals("")) {
        StringBuilder selectPackBuilder = new StringBuilder();
        selectPackBuilder.append(" SELECT ").append(" ").append("*").append(" ").append(" FROM ").append(" ( ");
        selectPackBuilder.append(sbTC).append(" ) ");
        selectPackBuilder.append(" ");
        selectPackBuilder.append(changeToAlias(table.getName()));
        selectPackBuilder.append(" ");
        selectPackBuilder.append(" WHERE ").append(filterSQL);
        sbTC = selectPackBuilder;
      }
    } else {
      if (!filterSQL.equals("")) {
        // Example: "SELECT a FROM t GROUP BY a" with filter "b>1" becomes "SELECT a FROM t WHERE
        // b>1 GROUP BY a".
        sbTC.insert(whereIndex, " WHERE " + filterSQL);
      }
    }
//======================== 排序
    if (table.getOrder() != null) {
      String orderSql = orderToSQL(table.getOrder());
      if (!orderSql.equals("")) {
        // ORDER BY is added after any nesting, so it always sorts the outermost query.
        sbTC.append(" ").append(" ORDER BY ").append(orderSql);
      }
    }
    return sbTC.toString();
  }

  /**
   * 因为limit的rowCount是从1开始, index是从0开始的.
   */
  public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
    // startEnd[0] is a 1-based first row and startEnd[1] is the 1-based last row, inclusive.
    int[] startEnd = getLimitStartEnd(limit);
    if (startEnd[0] < 1) { //过滤一下脏数据.
      startEnd[0] = 1;
    }
    if (startEnd[1] < 0) {
      startEnd[1] = 0;
    }
    // Example: start 11 and end 20 give "limit 10 , 10", that is offset 10 and 10 rows. A start of
    // 0 is raised to 1 first, so its offset is 0.
    return modelSql + " " + "limit" + " " + (startEnd[0] - 1) + " , " + (startEnd[1] - startEnd[0] + 1);
  }

  public String mapRelationColumnsToSql(List<Relation> relations, Map<String, Column> columns) throws
      SqlGeneratorException {
    //关联查询时，如果是原字段则必须指定表名
    StringBuffer sql = new StringBuffer("");
    Set<String> aliasSet = new HashSet<String>();
    for (Relation relation : relations) {
      Table sourceTable = relation.getSourceTable();
      Table targetTable = relation.getTargetTable();
      // This alias must match the one relationsToSQL2 gives the same table; otherwise the
      // qualified column names would point at an unknown table.
      String sourceAlias = "T_" + changeToAlias(sourceTable);
      String targetAlias = "T_" + changeToAlias(targetTable);
      dealTableColumnExpression(sourceTable);
      dealTableColumnExpression(targetTable);
      Map<String, Column> sourceColumns = sourceTable.getColumnsMap();
      Map<String, Column> targetColumns = targetTable.getColumnsMap();
      for (Entry<String, Column> c : sourceColumns.entrySet()) {
        Column columnItem = c.getValue();
        String statement = columnItem.getExpression().getStatment();
        // A column whose statement is still its bare original name gets the table alias as a
        // prefix. Any other statement is rendered through the TiDB visitor.
        if (statement.equals(columnItem.getOriginName())) {
          //原字段加前缀
          statement = sourceAlias + "." + columnItem.getOriginName();
        } else {
          statement = statmentToSQL(columnItem.getExpression());
        }
        // The output alias is the name of the outer column whose statement equals this inner
        // column's name, or the inner name when no outer column matches.
        String alias = findAliasFromColumns(columns, columnItem.getName());
        // The first column that claims an alias wins, so a column the source and target share is
        // selected once, from the source side.
        if (aliasSet.contains(alias)) {
          continue;
        }
        sql.append(statement);
        sql.append(" ");
        sql.append(alias);
        sql.append(",");
        aliasSet.add(alias);
      }
      for (Entry<String, Column> c : targetColumns.entrySet()) {
        Column columnItem = c.getValue();
        String statement = columnItem.getExpression().getStatment();
        if (statement.equals(columnItem.getOriginName())) {
          //原字段加前缀
          statement = targetAlias + "." + columnItem.getOriginName();
        } else {
          statement = statmentToSQL(columnItem.getExpression());
        }
        String alias = findAliasFromColumns(columns, columnItem.getName());
        if (aliasSet.contains(alias)) {
          continue;
        }
        sql.append(statement);
        sql.append(" ");
        sql.append(alias);
        sql.append(",");
        aliasSet.add(alias);
      }
    }
    String sqlText = sql.toString();
    // Removes the trailing comma. If no column was written there is no comma, and substring
    // throws.
    sqlText = sqlText.substring(0, sqlText.lastIndexOf(','));
    return sqlText;
  }

  private List<Relation> dealRelationExpression(List<Relation> relations, Map<String, Column> columns)
      throws SqlGeneratorException {
    if (relations != null && relations.size() > 0) {
      for (Relation relation : relations) {
        dealTableColumnExpression(relation.getSourceTable());
        dealTableColumnExpression(relation.getTargetTable());
      }
      return relations;
    } else {
      return relations;
    }
  }

  private void dealTableColumnExpression(Table table)
      throws SqlGeneratorException {
    String alias = "T_" + changeToAlias(table);
    Map<String, Column> columns = table.getColumnsMap();
    Set<String> originKeys = new HashSet<String>();
    for (Entry<String, Column> c : columns.entrySet()) {
      // Collects the keys of columns whose expression is exactly their original name. Only these
      // columns' names are swapped for qualified names below.
      if (c.getValue().getExpression().getStatment().equals(c.getValue().getOriginName())) {
        originKeys.add(c.getKey());
      }
    }
    for (Entry<String, Column> c : columns.entrySet()) {
      Column columnItem = c.getValue();
      String expr = columnItem.getExpression().getStatment();
      // Each column's statement is compared against every column of the same table, its own entry
      // included.
      for (Entry<String, Column> other : columns.entrySet()) {
        String currName = other.getValue().getName();
        String currOriginName = other.getValue().getOriginName();
        String currExpr = other.getValue().getExpression().getStatment();
        //判断是否包含原列, 并且表达式为原列
        if (expr.contains(currName) && originKeys.contains(other.getKey())) {
          // Replaces the name only as a whole identifier that has no dot in front. For example,
          // with alias A, name amt and original amount, "amt*2" becomes "A.amount*2". A name that
          // is already qualified is left as it is.
          expr = expr.replaceAll("(?U)(?<![\\w.])" + Pattern.quote(currName) + "(?!\\w)",
              Matcher.quoteReplacement(alias + "." + currOriginName));
          columnItem.getExpression().setStatment(expr);
        }
        //如果是函数参数的形式(包含(OriginName)形式,则也需要替换.
        String s = "(" + currOriginName;
        // Covers original names passed as the first function argument, for example "sum(amount)"
        // becomes "sum(A.amount)".
        if (expr.contains(s)) {
          // The name is matched literally and only as a whole identifier. This catches original
          // names used as function arguments.
          expr = expr.replaceAll("(?U)" + Pattern.quote(s) + "(?!\\w)", Matcher.quoteReplacement("(" + alias + "." + currOriginName));
          columnItem.getExpression().setStatment(expr);
        }
      }
    }
  }


  private String findAliasFromColumns(Map<String, Column> columns, String columnName) {
    for (Entry<String, Column> c : columns.entrySet()) {
      Column columnItem = c.getValue();
      // Looks for an outer column whose expression text is the given name, and uses that column's
      // name as the output alias.
      if (columnItem.getExpression().getStatment().equals(columnName)) {
        return columnItem.getName();
      }
    }
    return columnName;
  }

  public String relationsToSQL2(List<Relation> relations) throws SqlGeneratorException {
    if (relations == null || relations.size() == 0) {
      return "";
    }
    List<String> result = new ArrayList<String>();
    for (Relation r : relations) {
      if (r.getSourceTable() == null) {
        throw new SqlGeneratorException("Relation对象的左表对象(sourceTable)不能为空(null)");
      }
      Table sourceTable = r.getSourceTable();
      String sourceAlias = "T_" + changeToAlias(sourceTable);
      Table targetTable = r.getTargetTable();
      String targetAlias = "T_" + changeToAlias(targetTable);
      if (r.getTargetTable() == null) {
        throw new SqlGeneratorException("Relation对象的右表对象(targetTable)不能为空(null)");
      }
      if (r.getConnectionBy() == null) {
        throw new SqlGeneratorException("Relation对象的连接关键字(connectionBy)不能为空(null)");
      }
      // Only the first relation emits its source table. Later relations must take their source
      // from a table that is already joined, because only their target is added.
      if (result.size() == 0) {
        result.add(tableToSQL(sourceTable, ET_UNDER_TYPE.RELATION) + " " + sourceAlias + " ");
      }
      // Example: relations A to B and B to C give "A_sql aA LEFT JOIN B_sql aB ON ... LEFT JOIN
      // C_sql aC ON ...". Each piece ends with a space, so joining them without a separator keeps
      // the words apart.
      result.add(r.getConnectionBy()
          + " " + tableToSQL(targetTable, ET_UNDER_TYPE.RELATION) + " " + targetAlias + " ON " + getConnKey(
          r.getConnkeys(),
          sourceAlias, targetAlias,
          r) + " ");
    }
    if (result.size() > 0) {
      // The joined clause is also written to standard output.
      System.out.println(StringUtils.join(result.toArray()));
      return StringUtils.join(result.toArray());
    } else {
      return "";
    }
  }

  public String getConnKey(List<ConnectionKey> keys, String sAlias, String tAlias, Relation r)
      throws SqlGeneratorException {
    List<String> result = new ArrayList<String>();
    for (ConnectionKey k : keys) {
      //这里传入的是要写入sql的table
      String sourceKey = getKeyName(k.getSourceKey(), r.getSourceTable(), sAlias);
      String targetKey = getKeyName(k.getTargetKey(), r.getTargetTable(), tAlias);
      // Each key pair becomes "source operator target", and the pairs are joined with AND. An
      // empty key list gives an empty string.
      result.add(sourceKey + " " + k.getOperator() + " " + targetKey);
    }
    if (result.size() > 0) {
      return StringUtils.join(result.toArray(), " AND ");
    } else {
      return "";
    }
  }

  private String getKeyName(Column key, Table table, String sAlias) throws SqlGeneratorException {
    String name = key.getName();
    Map<String, Column> columns = table.getColumnsMap();
    for (Entry<String, Column> c : columns.entrySet()) {
      Column columnItem = c.getValue();
      if (columnItem.getName().equals(name)) {
        //作为连接条件中的字段, 根据是否原始字段, 走不同的逻辑
        if (columnItem.getOriginName() == null) {
          return statmentToSQL(columnItem.getExpression());
        } else {
          return sAlias + "." + columnItem.getOriginName();
        }
      }
    }
    //找不到列, 返回关键字（key）的表达式
    return key.getExpression().getStatment();
  }


}
