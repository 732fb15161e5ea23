package com.valdarex.tempo.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.sql.gerator.PModelGenerator;
import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactorysRegister;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Dimension;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Filter;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Measure;
import com.valdarex.tempo.sql.model.core.Order;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.VModel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/**
 * A detail PModel (renamed columns, filter, order, page) and an aggregating VModel (filter, grouping with a
 * quarter dimension, aggregate measures, order, page) through each data source type's registered factories.
 * The MySQL SQL runs on MariaDB (settings: system properties tempo.test.db.url/user/password). Factories of a
 * data-source part that is not in the build are skipped.
 */
public class SqlGeneratorTest {

    private static final String DB_URL = System.getProperty("tempo.test.db.url", "jdbc:mariadb://127.0.0.1:3306/tempo");
    private static final String DB_USER = System.getProperty("tempo.test.db.user", "tempo");
    private static final String DB_PASSWORD = System.getProperty("tempo.test.db.password", "tempo");

    private static Column column(String name, String statement) {
        Column c = new Column();
        c.setName(name);
        c.setExpression(new Expression(statement));
        return c;
    }

    private static Limit limit(int start, int end) {
        Limit limit = new Limit();
        limit.setColumns(new ArrayList<Column>(Collections.singletonList(
                new Column("s", "s", new Expression("limit(" + start + "," + end + ")"), 0))));
        return limit;
    }

    private static PTable sales(String... namesAndStatements) {
        PTable table = new PTable();
        table.setName("gen_sales");
        table.setSchema("tempo");
        for (int i = 0; i < namesAndStatements.length; i += 2) {
            table.addColumn(column(namesAndStatements[i], namesAndStatements[i + 1]));
        }
        return table;
    }

    private static Filter filter() {
        Filter filter = new Filter();
        filter.addColumn(column(null, "nvl(product,'') <> 'pen'"));
        return filter;
    }

    private static Order order(String... statements) {
        Order order = new Order();
        for (String s : statements) {
            order.addColumn(column("", s));
        }
        return order;
    }

    private static PModel detailModel() {
        PTable table = sales("region", "region", "product", "product", "amt", "amount");
        table.setFilter(filter());
        PModel model = new PModel();
        model.setTables(Collections.singletonList(table));
        model.setOrder(order("amt desc"));
        model.setLimit(limit(2, 3));
        return model;
    }

    private static VModel aggregateModel() {
        VModel model = new VModel();
        model.setTables(Collections.singletonList(sales("region", "region", "product", "product", "amt", "amount", "sold_on", "sold_on")));
        Dimension dimension = new Dimension();
        dimension.addColumn(column("region", "region"));
        dimension.addColumn(column("qtr", "to_char(sold_on,'yyyy-q')"));
        model.setDimension(dimension);
        Measure measure = new Measure();
        measure.addColumn(column("total", "sum(amt)"));
        measure.addColumn(column("cnt", "count(distinct product)"));
        model.setMeasure(measure);
        model.setFilter(filter());
        model.setOrder(order("sum(amt) desc", "region"));
        model.setLimit(limit(2, 3));
        return model;
    }

    private static String[] sql(String type) throws SqlGeneratorException {
        return new String[]{new PModelGenerator(type, "11").doGen(detailModel()).getSql(),
                FactorysRegister.getVFactory(type).modelToSQL(aggregateModel())};
    }

    /** registers the factories the way DataSourcePlugin does for a plugin's type */
    private static String[] pluginSql(String type, String factoryPrefix) throws Exception {
        try {
            FactorysRegister.regeditPFactory(type, Class.forName(factoryPrefix + "PFactory").asSubclass(IFactoryBase.class));
            FactorysRegister.regeditVFactory(type, Class.forName(factoryPrefix + "VFactory").asSubclass(IFactoryBase.class));
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException("the data-source part of " + type + " is not in the build", e);
        }
        return sql(type);
    }

    private static void assertSql(String[] actual, String pModelSql, String vModelSql) {
        assertEquals(pModelSql, actual[0]);
        assertEquals(vModelSql, actual[1]);
    }

    private static List<String> rows(Statement st, String sql, String... columns) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> values = new ArrayList<String>();
                for (String c : columns) {
                    values.add(rs.getString(c));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    @Test
    public void mysqlModelsRunOnMariaDB() throws Exception {
        String[] sql = sql("mysql");
        assertSql(sql,
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM `tempo`.`gen_sales` WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 1 , 2",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on)) AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM `tempo`.`gen_sales` ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on)) ORDER BY sum(amt) desc,region limit 1 , 2");
        try (Connection conn = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
             Statement st = conn.createStatement()) {
            st.execute("CREATE TEMPORARY TABLE gen_sales (region VARCHAR(10), product VARCHAR(10), amount INT, sold_on DATE)");
            st.execute("INSERT INTO gen_sales VALUES ('East','pen',5,'2024-01-10'), ('East','book',10,'2024-02-01'),"
                    + " ('East','cup',20,'2024-05-03'), ('West','book',7,'2024-01-15'), ('West','cup',3,'2024-01-20'),"
                    + " ('North','book',1,'2024-04-01')");
            assertEquals(Arrays.asList("East|book|10", "West|book|7"), rows(st, sql[0], "region", "product", "amt"));
            assertEquals(Arrays.asList("10|1|East|2024-1", "10|2|West|2024-1"), rows(st, sql[1], "total", "cnt", "region", "qtr"));
        }
    }

    @Test
    public void oracle() throws Exception {
        assertSql(sql("oracle"),
                " SELECT * FROM ( SELECT T_RN_.*, ROWNUM TEMPO_SP_OWER_PREFIX_ORACLE_RN FROM (  SELECT * FROM  (  SELECT region,product,amount AS amt FROM \"tempo\".\"gen_sales\" WHERE nvl(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc ) T_RN_ WHERE ROWNUM <= 3 ) WHERE TEMPO_SP_OWER_PREFIX_ORACLE_RN >= 2",
                " SELECT * FROM ( SELECT T_RN_.*, ROWNUM TEMPO_SP_OWER_PREFIX_ORACLE_RN FROM (  SELECT sum(amt) AS total,count(distinct product) AS cnt,region,TO_CHAR(sold_on,'YYYY-Q') AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM \"tempo\".\"gen_sales\" ) T_116096861 WHERE nvl(product,'') <> 'pen' GROUP BY region,TO_CHAR(sold_on,'YYYY-Q') ORDER BY sum(amt) desc,region ) T_RN_ WHERE ROWNUM <= 3 ) WHERE TEMPO_SP_OWER_PREFIX_ORACLE_RN >= 2");
    }

    @Test
    public void sqlServer() throws Exception {
        assertSql(sql("sqlserver"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM \"tempo\".\"gen_sales\" WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc OFFSET 1 ROWS FETCH NEXT 2 ROWS ONLY",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(FORMAT(sold_on,'yyyy-'),CAST(DATEPART(quarter,sold_on) AS VARCHAR(1))) AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM \"tempo\".\"gen_sales\" ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(FORMAT(sold_on,'yyyy-'),CAST(DATEPART(quarter,sold_on) AS VARCHAR(1))) ORDER BY sum(amt) desc,region OFFSET 1 ROWS FETCH NEXT 2 ROWS ONLY");
    }

    @Test
    public void db2() throws Exception {
        assertSql(pluginSql("db2", "com.valdarex.tempo.datasource.type.db2.factory.DB2"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM \"tempo\".\"gen_sales\" WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc offset 1 rows fetch first 2 rows only ",
                " SELECT  *  FROM  ( SELECT sum(amt) AS total,count(distinct product) AS cnt,region,TO_CHAR(sold_on,'YYYY-Q') AS qtr,ROWNUMBER() OVER( ORDER BY sum(amt) desc,region) AS TEMPO_SP_OWER_PREFIX_DB2_RN  FROM  (  SELECT region,product,amount AS amt,sold_on FROM \"tempo\".\"gen_sales\" )  T_116096861  WHERE COALESCE(product,'') <> 'pen' GROUP BY region,TO_CHAR(sold_on,'YYYY-Q')) rows_ where rows_.TEMPO_SP_OWER_PREFIX_DB2_RN <= 3 and rows_.TEMPO_SP_OWER_PREFIX_DB2_RN >1");
    }

    @Test
    public void dm6() throws Exception {
        assertSql(pluginSql("dm6", "com.valdarex.tempo.datasource.type.dm6.factory.Dm6"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM \"tempo\".\"gen_sales\" WHERE nvl(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 2  OFFSET  1",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,TO_CHAR(sold_on,'YYYY-Q') AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM \"tempo\".\"gen_sales\" ) T_116096861 WHERE nvl(product,'') <> 'pen' GROUP BY region,TO_CHAR(sold_on,'YYYY-Q') ORDER BY sum(amt) desc,region limit 2  OFFSET  1");
    }

    @Test
    public void gbase8a() throws Exception {
        assertSql(pluginSql("gbase8a", "com.valdarex.tempo.datasource.type.gbase8a.factory.GBase"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM `tempo`.`gen_sales` WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 1 , 2",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on)) AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM `tempo`.`gen_sales` ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on)) ORDER BY sum(amt) desc,region limit 1 , 2");
    }

    @Test
    public void gbase8t() throws Exception {
        assertSql(pluginSql("gbase8t", "com.valdarex.tempo.datasource.type.gbase8t.factory.GBase8t"),
                "select skip 1 first 2* from( SELECT * FROM  (  SELECT region AS region,product AS product,amount AS amt FROM `tempo`.`gen_sales` WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY  amt desc)",
                "select skip 1 first 2* from( SELECT sum(amt)  AS  total,count(distinct product)  AS  cnt,region  AS  region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on))  AS  qtr FROM  (  SELECT region  AS  region,product  AS  product,amount  AS  amt,sold_on  AS  sold_on FROM `tempo`.`gen_sales` ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,qtr ORDER BY  sum(amt) desc, region)");
    }

    @Test
    public void greenplum() throws Exception {
        assertSql(pluginSql("gp", "com.valdarex.tempo.datasource.type.gp.factory.GP"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM \"tempo\".\"gen_sales\" WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 2 offset 1",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,TO_CHAR(sold_on,'YYYY-Q') AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM \"tempo\".\"gen_sales\" ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,TO_CHAR(sold_on,'YYYY-Q') ORDER BY sum(amt) desc,region limit 2 offset 1");
    }

    @Test
    public void hive() throws Exception {
        assertSql(pluginSql("hive", "com.valdarex.tempo.datasource.type.hive.factory.Hive"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM `tempo`.`gen_sales` WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 2 offset 1",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(date_format(sold_on,'yyyy-'),CAST(quarter(sold_on) AS STRING)) AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM `tempo`.`gen_sales` ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(date_format(sold_on,'yyyy-'),CAST(quarter(sold_on) AS STRING)) ORDER BY sum(amt) desc,region limit 2 offset 1");
    }

    @Test
    public void impala() throws Exception {
        assertSql(pluginSql("impala", "com.valdarex.tempo.datasource.type.impala.factory.Impala"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM `tempo`.`gen_sales` WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc LIMIT 2 OFFSET 1",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(from_timestamp(sold_on,'yyyy-'),CAST(quarter(sold_on) AS STRING)) AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM `tempo`.`gen_sales` ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(from_timestamp(sold_on,'yyyy-'),CAST(quarter(sold_on) AS STRING)) ORDER BY sum(amt) desc,region LIMIT 2 OFFSET 1");
    }

    @Test
    public void inceptor() throws Exception {
        assertSql(pluginSql("inceptor", "com.valdarex.tempo.datasource.type.inceptor.factory.Inceptor"),
                " SELECT  *  FROM  ( SELECT ROW_NUMBER() OVER() AS TEMPO_SP_OWER_PREFIX_INCEPTOR_RN,region,product,amount AS amt FROM `tempo`.`gen_sales` WHERE COALESCE(product,'') <> 'pen') rows_ where rows_.TEMPO_SP_OWER_PREFIX_INCEPTOR_RN <= 3 and rows_.TEMPO_SP_OWER_PREFIX_INCEPTOR_RN >=2 limit 2",
                " SELECT  *  FROM  ( SELECT sum(amt) total , count(distinct product) cnt,region region , CONCAT(date_format(sold_on,'yyyy-'),CAST(quarter(sold_on) AS STRING)) qtr,ROW_NUMBER() OVER( ORDER BY  sum(amt) desc ,  region) AS TEMPO_SP_OWER_PREFIX_INCEPTOR_RN  FROM  (  SELECT region region , product product , amount amt , sold_on sold_on FROM `tempo`.`gen_sales` )  T_116096861  WHERE COALESCE(product,'') <> 'pen' GROUP BY region , CONCAT(date_format(sold_on,'yyyy-'),CAST(quarter(sold_on) AS STRING))) rows_ where rows_.TEMPO_SP_OWER_PREFIX_INCEPTOR_RN <= 3 and rows_.TEMPO_SP_OWER_PREFIX_INCEPTOR_RN >=2 limit 2");
    }

    @Test
    public void presto() throws Exception {
        assertSql(pluginSql("presto", "com.valdarex.tempo.datasource.type.presto.factory.Presto"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM \"tempo\".\"gen_sales\" WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 3",
                " SELECT  *  FROM  ( SELECT  tempo_0.*,row_number() over() TEMPO_SP_OWER_PREFIX_PRESTO_RN   FROM  ( SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(date_format(sold_on,'%Y-'),CAST(quarter(sold_on) AS VARCHAR)) AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM \"tempo\".\"gen_sales\" ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(date_format(sold_on,'%Y-'),CAST(quarter(sold_on) AS VARCHAR)) ORDER BY sum(amt) desc,region) tempo_0)  WHERE  TEMPO_SP_OWER_PREFIX_PRESTO_RN  BETWEEN  2  AND  3");
    }

    @Test
    public void sparkSql() throws Exception {
        assertSql(pluginSql("sparkSqlDs", "com.valdarex.tempo.datasource.type.sparkSqlDs.factory.SparkSql"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM `tempo`.`gen_sales` WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 2 offset 1",
                " SELECT  *  FROM  ( SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(date_format(sold_on,'yyyy-'),CAST(quarter(sold_on) AS STRING)) AS qtr,ROW_NUMBER() OVER( ORDER BY sum(amt) desc,region) AS TEMPO_SP_OWER_PREFIX_SPS_RN  FROM  (  SELECT region,product,amount AS amt,sold_on FROM `tempo`.`gen_sales` )  T_116096861  WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(date_format(sold_on,'yyyy-'),CAST(quarter(sold_on) AS STRING))) rows_ where rows_.TEMPO_SP_OWER_PREFIX_SPS_RN <= 3 and rows_.TEMPO_SP_OWER_PREFIX_SPS_RN >1");
    }

    @Test
    public void sybaseIq() throws Exception {
        assertSql(pluginSql("sybaseiq", "com.valdarex.tempo.datasource.type.sybaseiq.factory.SybaseIQ"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM tempo.gen_sales WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 1 , 2",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on)) AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM tempo.gen_sales ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on)) ORDER BY sum(amt) desc,region limit 1 , 2");
    }

    @Test
    public void teradata() throws Exception {
        assertSql(pluginSql("teradata", "com.valdarex.tempo.datasource.type.teradata.factory.Teradata"),
                " SELECT region,product,amount AS amt FROM \"tempo\".\"gen_sales\" WHERE COALESCE(product,'') <> 'pen' QUALIFY SUM(1) OVER(rows unbounded preceding)  BETWEEN  (2)  AND  (3)",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,TO_CHAR(sold_on,'YYYY-Q') AS qtr,ROW_NUMBER() OVER( ORDER BY sum(amt) desc,region) AS TEMPO_SP_OWER_PREFIX_TD_RN  FROM  (  SELECT region,product,amount AS amt,sold_on FROM \"tempo\".\"gen_sales\" )  T_116096861  WHERE COALESCE(product,'') <> 'pen' GROUP BY region,TO_CHAR(sold_on,'YYYY-Q') QUALIFY SUM(1) OVER(rows unbounded preceding)  BETWEEN  (2)  AND  (3)");
    }

    @Test
    public void tidb() throws Exception {
        assertSql(pluginSql("tidb", "com.valdarex.tempo.datasource.type.tidb.factory.Tidb"),
                " SELECT * FROM  (  SELECT region,product,amount AS amt FROM `tempo`.`gen_sales` WHERE COALESCE(product,'') <> 'pen' ) T_116096861 ORDER BY amt desc limit 1 , 2",
                " SELECT sum(amt) AS total,count(distinct product) AS cnt,region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on)) AS qtr FROM  (  SELECT region,product,amount AS amt,sold_on FROM `tempo`.`gen_sales` ) T_116096861 WHERE COALESCE(product,'') <> 'pen' GROUP BY region,CONCAT(DATE_FORMAT(sold_on,'%Y-'),QUARTER(sold_on)) ORDER BY sum(amt) desc,region limit 1 , 2");
    }

    @Test
    public void errorsAreReported() throws Exception {
        VModel unbalanced = aggregateModel();
        unbalanced.getMeasure().getColumns().get(0).getExpression().setStatment("sum(amt");
        SqlGeneratorException e = assertThrows(SqlGeneratorException.class,
                () -> FactorysRegister.getVFactory("mysql").modelToSQL(unbalanced));
        assertTrue(e.getMessage(), e.getMessage().contains("total"));

        VModel badPage = aggregateModel();
        badPage.getLimit().getColumns().get(0).getExpression().setStatment("top(10)");
        e = assertThrows(SqlGeneratorException.class, () -> FactorysRegister.getVFactory("oracle").modelToSQL(badPage));
        assertTrue(e.getMessage(), e.getMessage().contains("limit(start,end)"));

        VModel noColumns = aggregateModel();
        noColumns.setDimension(null);
        noColumns.setMeasure(null);
        e = assertThrows(SqlGeneratorException.class, () -> FactorysRegister.getVFactory("sqlserver").modelToSQL(noColumns));
        assertTrue(e.getMessage(), e.getMessage().contains("缺少度量或者维度列"));

        e = assertThrows(SqlGeneratorException.class, () -> new PModelGenerator("nosuchdb", "11").doGen(detailModel()));
        assertTrue(e.getMessage(), e.getMessage().contains("nosuchdb"));
    }
}
