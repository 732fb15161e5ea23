/*
 * Backs the log management screens against the pf_tempo_log table. Paged listing builds an HQL
 * where clause from request filters plus role-based restrictions and runs it through baseDao. It
 * also keeps the clause and its parameters in the HTTP session, where export reads them back to
 * run the same filter as plain JDBC. Statistics group log rows per day, type and function module,
 * using native SQL written for each dialect. Import uses a throwaway table: createTempTable copies
 * the log table's columns, importLog fills it in one transaction, import2TempoLog merges rows with
 * new ids into the log table, and dropTempTable removes it.
 */
package com.valdarex.tempo.logmanagement.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.logmanagement.dao.ILogManagementDao;
import com.valdarex.tempo.logmanagement.model.LogStatistics;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.ThreeMemberUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Repository
public class LogManagementDao implements ILogManagementDao {
    /**
     * HQL prefix; buildWhereSql's clauses start with a space, so concatenation gives text such as
     * "from Log where fullName like ? ".
     */
    private static final String SQL_FIND = "from Log where";
    @Autowired
    IBaseDao<Log, Long> baseDao;
    @Autowired
    IBaseDao<LogStatistics, Long> statisticsbaseDao;
    /**
     * Looked up under java:comp/env/ by getDataSource for the raw JDBC work that bypasses baseDao.
     */
    private static final String DEFAULT_JNDI_NAME = "jdbc/mup";
    /**
     * Fifteen columns and fifteen placeholders, matching the setter indexes in importLog;
     * #replaceTableName# is swapped for the target table name before preparing.
     */
    private static final String INSERT_SQL =
            "insert into #replaceTableName#(" +
                    "id," +
                    "fullname," +
                    "usercode," +
                    "deptname," +
                    "module," +
                    "funcmodule," +
                    "message," +
                    "createTime," +
                    "ip," +
                    "operation," +
                    "type," +
                    "rolecode," +
                    "status," +
                    "comments," +
                    "loglevel) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Copies each row of the named table whose id is not yet in pf_tempo_log, so importing the
     * same logs twice adds no duplicates; select * relies on the table having pf_tempo_log's
     * column order, which createTempTable gives it.
     */
    private static final String IMPORT_IMPORT_LOGS =
            "insert into pf_tempo_log  select * from #replaceTableName#  l1 where not exists(select 1 from pf_tempo_log  l2 where l1.id = l2.id)";

    @Override
    public GridView listLogManagementByPager(Map params, PageAble pa) {
        // The map holds "sql" (filter plus order by), "noordersql" (filter only, for counting) and
        // "param" (placeholder values in clause order).
        Map<String, Object> tableSqls = this.buildWhereSql(params);
        String sql = SQL_FIND + (String) tableSqls.get("sql");
        String countSql = SQL_FIND + (String) tableSqls.get("noordersql");
        HttpServletRequest request = getRequest();
        HttpSession session = request.getSession();
        // export reads this session entry back, so a listing must have run in the same session
        // before export is called.
        session.setAttribute("tableSql", tableSqls);
        // On the Informix branch the page is fetched without a count, the total is counted
        // separately on the unordered query, and that total is set on the grid.
        if (baseDao.getDialectString().toLowerCase().indexOf("informix")>0){
            GridView grid = baseDao.listNoCount(sql, ((Object[]) tableSqls.get("param")), pa);
            Long count= baseDao.count(countSql, ((Object[]) tableSqls.get("param")));
            grid.setRecords(count.intValue());
            return grid;
        }
        return baseDao.list(sql, ((Object[]) tableSqls.get("param")), pa);
    }

    @Override
    public GridView listLogStatisticsByPager(Map params, PageAble pa) {
        // Values are appended to param in the same order their ? marks are appended to sb.
        Object[] param = new Object[]{};
        StringBuffer sb = new StringBuffer();
        String dialect = baseDao.getDialectString().toLowerCase();
        if (dialect.indexOf("mysql") > -1) {
            // The inner query reduces each row to its day as a string and maps type '5' to '1', so
            // the two count as one type; the MySQL and other branches differ only in the date
            // function.
            sb.append("SELECT DATE_FORMAT(T.CREATETIME, '%Y-%m-%d') CREATETIME, CASE T.TYPE WHEN '5' THEN '1' ELSE T.TYPE END TYPE, T.MODULE,T.FULLNAME, T.USERCODE,T.MESSAGE,T.FUNCMODULE  FROM PF_TEMPO_LOG T WHERE 1=1 ");
        } else {
            sb.append("SELECT TO_CHAR(T.CREATETIME,'yyyy-MM-dd') CREATETIME, CASE T.TYPE WHEN '5' THEN '1' ELSE T.TYPE END TYPE, T.MODULE,T.FULLNAME, T.USERCODE,T.MESSAGE,T.FUNCMODULE  FROM PF_TEMPO_LOG T WHERE 1=1 ");
        }
        String personName = (String) params.get("personName");
        if (StringUtils.isNotBlank(personName)) {
            sb.append(" AND (T.FULLNAME LIKE ? OR T.USERCODE LIKE ?) ");
            param = ArrayUtils.add(param, "%" + personName + "%");
            param = ArrayUtils.add(param, "%" + personName + "%");
        }
        String funcType = (String) params.get("funcType");
        if (StringUtils.isNotBlank(funcType) && !"all".equals(funcType)) {
            sb.append(" AND T.FUNCMODULE = ? ");
            param = ArrayUtils.add(param, funcType);
        }
        // Only rows with module '4' or '5' are counted.
        sb.append(" AND (T.MODULE = '4' OR T.MODULE = '5')");
        if (dialect.indexOf("mysql") > -1) {
            String startTime1 = (String) params.get("startTime");
            String endTime1 = (String) params.get("endTime");
            if (StringUtils.isNotBlank(startTime1) && StringUtils.isNotBlank(endTime1)) {
                // Both sides are compared by date only, so the whole end day is included; a range
                // is added only when both startTime and endTime are given.
                sb.append(" AND (DATE(T.CREATETIME) BETWEEN ? AND ?) ");
                param = ArrayUtils.add(param, startTime1);
                param = ArrayUtils.add(param, endTime1);
            }
        } else {
            String startTime1 = (String) params.get("startTime");
            String endTime1 = (String) params.get("endTime");
            if (StringUtils.isNotBlank(startTime1) && StringUtils.isNotBlank(endTime1)) {
                // The upper bound is midnight of the day after endTime, so rows from anywhere in
                // the end day match.
                sb.append(" AND CREATETIME BETWEEN TO_DATE(?,'yyyy-MM-dd') AND TO_DATE(?,'yyyy-MM-dd')+1 ");
                param = ArrayUtils.add(param, startTime1);
                param = ArrayUtils.add(param, endTime1);
            }
        }
        // Counts rows per day, type and function module, with FUNCMODULE returned as module.
        // Example: on one day, a row of type '1' and a row of type '5' in the same function module
        // give one row with type '1' and num 2.
        String sql = "SELECT TT.CREATETIME as createtime ,TT.TYPE as type , TT.FUNCMODULE as module ,COUNT(1) as num FROM (" +
                sb.toString() +
                ") TT" +
                " GROUP BY TT.CREATETIME,TT.TYPE,TT.FUNCMODULE  ";
        // Copy taken before the order by is added, so the Informix count runs on the unordered
        // query.
        String noorder = new String(sql);
        sql +=
                " ORDER BY TT.CREATETIME";
        // Informix again fetches the page without a count and takes the total from baseDao on the
        // unordered SQL.
        if (dialect.indexOf("informix")>-1){
            GridView grid = statisticsbaseDao.findByNativeSQLToBeanAutoNoCount(sql, param, pa, LogStatistics.class);
            Long totle = baseDao.countByNative(noorder, param);
            grid.setRecords(totle.intValue());
            return grid;
        }
        return statisticsbaseDao.findByNativeSQLToBeanAuto(sql, param, pa, LogStatistics.class);
    }

    /**
     * Each active filter appends a clause ending in " and " and pushes its values onto param,
     * keeping both in step; a blank value or "all" skips that filter.
     */
    private Map<String, Object> buildWhereSql(Map params) {
        Map<String, Object> map = new HashMap<String, Object>();
        Object[] param = new Object[]{};
        String dialect = baseDao.getDialectString();
        StringBuffer sb = new StringBuffer();
        String fullName = (String) params.get("personName");
        if (StringUtils.isNotBlank(fullName)) {
            // Values for like filters are wrapped in % so they match as substrings.
            sb.append(" fullName like ? and ");
            param = ArrayUtils.add(param, "%" + fullName + "%");
        }
        String level = (String) params.get("level");
        if (StringUtils.isNotBlank(level) && !"all".equals(level)) {
            sb.append(" loglevel = ? and ");
            param = ArrayUtils.add(param, level);
        }
        String funcModule = (String) params.get("functionModel");
        if (StringUtils.isNotBlank(funcModule) && !"all".equals(funcModule)) {
            sb.append(" funcModule like ? and ");
            param = ArrayUtils.add(param, "%" + funcModule + "%");
        }
        String module = (String) params.get("operationModel");
        if (StringUtils.isNotBlank(module) && !"all".equals(module)) {
            sb.append("  module = ? and ");
            param = ArrayUtils.add(param, module);
        }
        String type = (String) params.get("logType");
        if (StringUtils.isNotBlank(type) && !"all".equals(type)) {
            // Type "1" also matches type '5'; both values are written into the clause, so no
            // parameter is added.
            if (type.equals("1")) {
                sb.append(" (type = '1' OR type = '5') and ");
            } else {
                sb.append(" type = ? and ");
                param = ArrayUtils.add(param, type);
            }
        }
        String operation = (String) params.get("operateType");
        if (StringUtils.isNotBlank(operation) && !"all".equals(operation)) {
            sb.append(" operation = ? and ");
            param = ArrayUtils.add(param, operation);
        }
        String status = (String) params.get("booleanSuccess");
        if (StringUtils.isNotBlank(status) && !"all".equals(status)) {
            sb.append(" status = ? and ");
            param = ArrayUtils.add(param, status);
        }

        // Matched by dialect class-name substring; a dialect matching neither this branch nor the
        // next gets no date filter.
        if (dialect.indexOf("MySQLDialect") > -1) {
            String startTime1 = (String) params.get("startTime");
            String endTime1 = (String) params.get("endTime");
            if (StringUtils.isNotBlank(startTime1) && StringUtils.isNotBlank(endTime1)) {
                sb.append(" (date(createTime) between date(?) AND date(?) ) and ");
                param = ArrayUtils.add(param, startTime1);
                param = ArrayUtils.add(param, endTime1);
            }
        }

        if (dialect.indexOf("Oracle10gDialect") > -1 || dialect.indexOf("DmDialect") > -1 || dialect.indexOf("InformixDialect") > -1) {
            String startTime1 = (String) params.get("startTime");
            String endTime1 = (String) params.get("endTime");
            if (StringUtils.isNotBlank(startTime1) && StringUtils.isNotBlank(endTime1)) {
                // Upper bound is the day after endTime, so the whole end day is covered.
                sb
                        .append(" createTime between to_date(?,'yyyy-mm-dd') AND to_date(?,'yyyy-mm-dd')+1 and ");
                param = ArrayUtils.add(param, startTime1);
                param = ArrayUtils.add(param, endTime1);
            }
        }
        // The role clause goes last because it has no trailing " and "; the " and " before it
        // joins the two, and when it adds nothing the leftover " and " is cut below.
        this.buildThreeMemberWhereSql(sb);
        String sql = sb.toString();
        // Example: only personName "li" set and no role clause gives " fullName like ? and " with
        // param ["%li%"]; the final "and " is cut to " fullName like ? ", and sql becomes that
        // plus " ORDER BY createTime desc".
        int lastIndexOf = sb.lastIndexOf("and ");
        if (lastIndexOf + "and ".length() == sb.length()) {
            sql = sb.substring(0, lastIndexOf);
        }
        // With no filters at all, " 1=1 " keeps "where" followed by a condition.
        if (StringUtils.isBlank(sql)) {
            sql = " 1=1 ";
        }
        // Snapshot taken before the order by is added; it is used for counting.
        map.put("noordersql", new String(sql));
        String sidx = (String) params.get("sidx");
        String sord = (String) params.get("sord");
        // only plain column names and asc/desc are put into the order clause
        if (StringUtils.isNotBlank(sidx) && StringUtils.isNotBlank(sord)
                && sidx.matches("[A-Za-z_][A-Za-z0-9_.]*") && sord.matches("(?i)asc|desc")) {
            sql += " order by " + sidx + " " + sord;
        } else {
            sql += " ORDER BY createTime desc";
        }
        map.put("sql", sql);
        map.put("param", param);
        return map;
    }

    /**
     * Appends at most one roleCode clause, chosen from the session's role codes and the
     * three-member settings; a user holding none of the checked roles gets no clause.
     */
    private void buildThreeMemberWhereSql(StringBuffer sb) {
        HttpServletRequest request = getRequest();
        HttpSession session = request.getSession();
        String[] roleCodes = ThreeMemberUtil.getRoleCodes(session);
        List<String> roleCodeList = Arrays.asList(roleCodes);
        boolean isThreeMemberEnable = ThreeMemberUtil.isThreeMemberEnable();
        String type = ThreeMemberUtil.getThreeMemberType();
        if (isThreeMemberEnable) {
            // With three-member mode on and type "DL", a SYS_AQSJY holder gets no restriction at
            // all.
            if (!(type.equals("DL") && roleCodeList.contains("SYS_AQSJY"))) {
                if (roleCodeList.contains("SYS_AQSJY")) {
                    sb.append(" (roleCode is null or  roleCode like '%SYS_AQGLY%' OR roleCode like '%XTGLY%') ");
                } else {
                    if (roleCodeList.contains("SYS_AQGLY")) {
                        // AND binds tighter than OR, so this keeps rows with a null roleCode or a
                        // roleCode containing none of the three codes.
                        sb
                                .append(" (roleCode is null or  roleCode not like '%SYS_AQGLY%' and roleCode not like '%SYS_AQSJY%' and  roleCode not like '%XTGLY%')");
                    }
                }
            }
        } else {
            // With the mode off, only an XTGLY holder is restricted, to rows whose roleCode is
            // null or contains neither SYS_AQGLY nor SYS_AQSJY.
            if (roleCodeList.contains("XTGLY")) {
                sb
                        .append(" ((roleCode not like '%SYS_AQGLY%' and roleCode not like '%SYS_AQSJY%') or roleCode is null )");
            }
        }

    }

    /**
     * Needs a servlet request bound to the current thread; without one getRequestAttributes
     * returns null and the call fails with a NullPointerException.
     */
    private static HttpServletRequest getRequest() {
        RequestAttributes ra = RequestContextHolder.getRequestAttributes();
        HttpServletRequest request =
                ((ServletRequestAttributes) ra).getRequest();
        return request;
    }

    @Override
    public Map<String, Object> export(Map params) {
        HttpServletRequest request = getRequest();
        HttpSession session = request.getSession();
        // This is the filter saved by listLogManagementByPager; its HQL where text, including the
        // order by, is reused as native SQL with the same parameters.
        Map<String, Object> tableSql = (Map<String, Object>) session.getAttribute("tableSql");
        Object[] param = (Object[]) tableSql.get("param");
        String sql = "select id,operation,type,rolecode,comments,  fullname,usercode,deptname,module, funcmodule,message,status,createTime,ip,loglevel from pf_tempo_log where" + tableSql.get("sql");
        Map<String, Object> map = new HashMap<String, Object>();
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet rs = null;
        try {
            DataSource ds = getDataSource();
            connection = ds.getConnection();
            prepareStatement = connection
                    .prepareStatement(sql);
            for (int i = 0; i < param.length; i++) {
                prepareStatement.setObject(i + 1, param[i]);
            }
            rs = prepareStatement.executeQuery();
            // total counts every Log row, not only those matching the filter.
            long count = baseDao.count("from Log");
            // On success the result set, statement and connection are returned open so rows can be
            // read from the map; closing them is left to whoever receives it.
            map.put("rs", rs);
            map.put("total", count);
            map.put("conn", connection);
            map.put("pst", prepareStatement);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (rs != null) {
                    rs.close();
                }
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return map;
    }

    /**
     * A new InitialContext is created on each call; each caller opens and closes its own
     * connection from the returned DataSource.
     */
    private DataSource getDataSource() throws Exception {
        Context ctx = new InitialContext();
        DataSource ds = (DataSource) ctx.lookup("java:comp/env/" + DEFAULT_JNDI_NAME);
        return ds;
    }

    @Override
    public void importLog(List<Log> list, String tableName) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            DataSource ds = getDataSource();
            conn = ds.getConnection();
            // Auto-commit is off so the whole list commits or rolls back together.
            conn.setAutoCommit(false);
            // tableName is written into the SQL text as is, not bound as a parameter.
            stmt = conn.prepareStatement(INSERT_SQL.replace("#replaceTableName#", tableName));
            for (Log log : list) {
                stmt.setString(1, log.getId());
                stmt.setString(2, log.getFullName());
                stmt.setString(3, log.getUserCode());
                stmt.setString(4, log.getDeptName());
                stmt.setString(5, log.getModule());
                stmt.setString(6, log.getFuncModule());
                stmt.setString(7, log.getMessage());
                // Converted to Timestamp so the time of day is kept, not just the date.
                stmt.setTimestamp(8, new Timestamp(log.getCreateTime().getTime()));
                stmt.setString(9, log.getIp());
                stmt.setString(10, log.getOperation());
                stmt.setString(11, log.getType());
                stmt.setString(12, log.getRoleCode());
                stmt.setString(13, log.getStatus());
                stmt.setString(14, log.getComment());
                stmt.setInt(15, log.getLevel());
                stmt.executeUpdate();
            }
            conn.commit();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            throw new RuntimeException(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The where 1=2 copies pf_tempo_log's columns with no rows, giving an empty table that
     * INSERT_SQL and IMPORT_IMPORT_LOGS can both use; the returned name is what the other import
     * methods take.
     */
    @Override
    public String createTempTable() {
        Statement st = null;
        Connection conn = null;
        String sql = null;
        String tableName = null;
        try {
            DataSource ds = getDataSource();
            conn = ds.getConnection();
            String dialect = baseDao.getDialectString().toUpperCase();
            // The table name is "pf_tempo_" plus the first 20 characters of a UUID. A failed create
            // (or a dialect with no create statement) is thrown to the caller.
            tableName = "pf_tempo_" + IDGenerator.getUUID().substring(0, 20);
            // The dialect string was uppercased, so "DMDIALECT" matches a DmDialect class name.
            if (dialect.indexOf("ORACLE") > -1 || dialect.indexOf("DMDIALECT") > -1) {
                sql = "create table " + tableName + " as select * from pf_tempo_log where 1=2";
            } else if (dialect.indexOf("MYSQL") > -1) {
                sql = "create table " + tableName + " select * from pf_tempo_log where 1=2";
            }
            st = conn.createStatement();
            st.execute(sql);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tableName;
    }

    /**
     * Every failure, including a table that does not exist, is swallowed, so the drop can run as
     * cleanup without raising.
     */
    @Override
    public void dropTempTable(String tableName) {
        Statement st = null;
        Connection conn = null;
        try {
            conn = getDataSource().getConnection();
            st = conn.createStatement();
            st.execute("drop table " + tableName);
        } catch (Exception e) {
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Failures are only printed and not rethrown, so the caller gets no signal when the merge does
     * not happen.
     */
    @Override
    public void import2TempoLog(String tableName) {
        String sql = null;
        Statement st = null;
        Connection conn = null;
        try {
            conn = getDataSource().getConnection();
            st = conn.createStatement();
            st.execute(IMPORT_IMPORT_LOGS.replace("#replaceTableName#", tableName));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据条件查询pf_tempo_log表中相关数据，匹配菜单字段
     */
    @Override
    public List<Map<String, Object>> getMenuItem(Map params) {
        Object[] param = new Object[]{};
        String sql = "SELECT DISTINCT(FUNCMODULE) as funcModule FROM pf_tempo_log WHERE 1=1";
        String colName = "FUNCMODULE";

        // Any entry under menucode, whatever its value, takes this branch: distinct function
        // modules among rows with module '4' or '5', under the alias funcModule.
        if (params.containsKey("menucode")) {
            sql += " AND (MODULE = '4' OR MODULE = '5')";
            sql += " ORDER BY " + colName;
            List<Map<String, Object>> list = baseDao.findByNativeSQLWithAlias(sql, param, new String[]{"funcModule"});
            return list;
        }

        String type = (String) params.get("type");
        String condition = (String) params.get("condition");
        String conStr = " 1=1 ";
        // A condition of "all", or a type matching no case, lists distinct FUNCMODULE values over
        // all rows.
        if ("all".equals(condition)) {
            conStr = " 1=1 ";
        } else {
            // type must be non-null here, since switching on a null String throws a
            // NullPointerException.
            switch (type) {
                // Example: type "optModel" with condition "2" lists the distinct MODULE values of
                // rows whose TYPE is "2".
                case "optModel":
                    colName = "MODULE";
                    conStr = " TYPE = ? ";
                    param = ArrayUtils.add(param, condition);
                    break;
                case "funcModel":
                    colName = "FUNCMODULE";
                    conStr = " MODULE = ? ";
                    param = ArrayUtils.add(param, condition);
                    break;
                case "optType":
                    colName = "OPERATION";
                    conStr = " TYPE = ? ";
                    param = ArrayUtils.add(param, condition);
                    break;
                default:
                    break;
            }
        }
        // colName is always one of three fixed column names, so only condition is passed through a
        // placeholder.
        sql = "SELECT DISTINCT(" + colName + ") as menuItem FROM pf_tempo_log WHERE " + conStr;
        sql += " ORDER BY " + colName;

        List<Map<String, Object>> list = baseDao.findByNativeSQLWithAlias(sql, param, new String[]{"menuItem"});
        return list;
    }

}
