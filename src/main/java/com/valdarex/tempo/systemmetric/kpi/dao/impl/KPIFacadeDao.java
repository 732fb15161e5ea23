/*
 * Computes each system KPI by running native SQL through the injected base DAO and turning the
 * single TOTALNUM column into a number via getNum. Day-level login data comes from one
 * PF_TEMPO_SYSTEMKPI row per date, whose USERINFO JSON holds one entry per user, and the query
 * variant is chosen from the DAO's dialect name. Timing metrics measure wall-clock milliseconds
 * around queries, and table space uses a raw JDBC connection against MySQL's information_schema.
 * The coverage rate divides distinct visited-scene log messages by the published scene count.
 */
package com.valdarex.tempo.systemmetric.kpi.dao.impl;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.foundation.security.kpi.model.TempoSystemKpi;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.systemmetric.kpi.dao.IKPIFacadeDao;
import com.valdarex.tempo.systemmetric.utils.KPIUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 系统运行评价指标Dao实现
 */
@Repository
public class KPIFacadeDao implements IKPIFacadeDao {
	/** 注册人数 */
	private static final String QUERY_BUISNESS_USERREGNUM = "SELECT COUNT(1) AS TOTALNUM FROM PF_USER_INFO";
	/** oracle 日登陆 */
	private static final String QUERY_BUISNESS_DAYLOGINNUM_ORACLE = "SELECT ID AS id,CREATETIME AS createTime,TOTALNUM AS totalNum,USERINFO AS userInfo FROM PF_TEMPO_SYSTEMKPI WHERE TO_CHAR(CREATETIME,'yyyy-MM-dd') = ?";
    /** mysql 日登陆 */
	private static final String QUERY_BUISNESS_DAYLOGINNUM_MYSQL = "SELECT ID AS id,CREATETIME AS createTime,TOTALNUM AS totalNum,USERINFO AS userInfo FROM PF_TEMPO_SYSTEMKPI WHERE DATE_FORMAT(CREATETIME,'%Y-%m-%d') = ?";
    /** 累计访问人数 */
	private static final String QUERY_BUISNESS_VISITCOUNT = "SELECT SUM(TOTALNUM) AS TOTALNUM FROM PF_TEMPO_SYSTEMKPI";
    /** 系统服务响应时长 */
    private static final String QUERY_BUISNESS_SYSTEMRESPONSETIME = "SELECT ID ,APPID,NAME,AUTHOR,CODE,CREATETIME,DESCRIPTION FROM PF_TEMPO_RESOURCE";
	/** 业务应用系统占用表空间大下(仅限于mysql) */
	private static final String QUERY_BUISNESS_DATATABLESPACE_MYSQL = "SELECT TRUNCATE(SUM(data_length)/1024/1024,2) AS TOTALNUM  FROM information_schema.tables WHERE table_schema = ? GROUP BY table_schema";
	
	/** 数据库平均响应时长 */
	private static final String QUERY_BUISNESS_SYSTEMDBTIME = "SELECT COUNT(1) AS TOTALNUM FROM PF_TEMPO_RESOURCE";
	/**
	 * Used for every query except table space; its dialect string decides the SQL variant in the
	 * day-login, login-roll and table-space methods.
	 */
	@Autowired
	private IBaseDao<TempoSystemKpi, Long> metricDao;
	
    /** 工程构建数 */
    private static final String QUERY_APP_PROJECTNUM = "SELECT COUNT(1)AS TOTALNUM FROM PF_TEMPO_PROJECT";
    /** 可视化业务主题数 */
    private static final String QUERY_APP_VISUALTOPICSNUM = "SELECT COUNT(1) AS TOTALNUM FROM PF_TEMPO_RESOURCE WHERE TYPE = 'visual'";
    /** 可视化场景数 */
    private static final String QUERY_APP_VISUALSCENENUM = "SELECT COUNT(1) AS TOTALNUM FROM PF_TEMPO_RESOURCE WHERE TYPE = 'scene' OR TYPE = 'report';";
    /** 挖掘业务主题数 */
    private static final String QUERY_APP_DMTOPICSNUM = "SELECT COUNT(1) AS TOTALNUM FROM PF_TEMPO_RESOURCE WHERE TYPE='mining'";
    /** 挖掘模型流数 */
    private static final String QUERY_APP_DMFLOWNUM = "SELECT COUNT(1) AS TOTALNUM FROM PF_TEMPO_RESOURCE WHERE TYPE='flow'";
    /** 可视化场景发布数 */
    private static final String QUERY_APP_PUBLISHVISUALSCENENUM = "SELECT COUNT(1) AS TOTALNUM FROM PF_TEMPO_RUNTIME_RESOURCE  WHERE publishstate != '0' AND (TYPE = 'scene' OR TYPE = 'report')";
    /**流程发布数*/
    private static final String QUERY_APP_PUBLISHDATAMININGFLOWNUM = "SELECT COUNT(1) AS TOTALNUM FROM PF_TEMPO_FLOWPUBLISH_OBJECT";
    /**流程运行量*/
    private static final String QUERY_APP_DATEMININGFLOWRUNNINGNUM_PART1 = "SELECT COUNT(*) AS TOTALNUM FROM PF_TEMPO_FLOWPUBLISH_JOB  f, PF_TEMPO_SCHEDULE_LOG s WHERE f.id = s.JOBNAME";
    /**流程运行量*/
    private static final String QUERY_APP_DATEMININGFLOWRUNNINGNUM_PART2 = "SELECT COUNT(*) AS TOTALNUM FROM  PF_TEMPO_FLOWPUB_SERVLOG l,PF_TEMPO_FLOWPUBLISH_SERVICE f WHERE l.SERVICEID=f.id";
	/**可视化场景覆盖率*/
	private static final String QUERY_APP_VISUALSCENEVISITEDCOVERAGERATE = "SELECT COUNT(DISTINCT(t.MESSAGE)) AS TOTALNUM  FROM PF_TEMPO_LOG T WHERE T.TYPE = '5'";
	/**可视化场景访问量*/
	private static final String QUERY_APP_VISUALSCENEVISITEDHNUM = "SELECT COUNT(t.MESSAGE) AS TOTALNUM  FROM PF_TEMPO_LOG T WHERE T.TYPE = '5'";
    
	

	@Override
	public long queryBusinessUserRegNum() {
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_BUISNESS_USERREGNUM);
		long usernum = getNum(result);
		// Reports one less than the row count; this check keeps an empty table at 0 instead of -1.
		if (usernum == 0) {
			return 0;
		} else {
			return usernum - 1;
		}
	}

	@Override
	public long queryBusinessDayLoginNum() {
		String sql = QUERY_BUISNESS_DAYLOGINNUM_MYSQL;
		String dialect = this.metricDao.getDialectString().toLowerCase();
		// The MySQL form is the default, and any dialect name containing oracle, informix or
		// dmdialect switches to the TO_CHAR form, since DATE_FORMAT is a MySQL function.
		if (dialect.indexOf("oracle") > -1 || dialect.indexOf("informix") > -1 || dialect.indexOf("dmdialect") > -1){
			sql = QUERY_BUISNESS_DAYLOGINNUM_ORACLE;
		}
		// Compared against CREATETIME formatted as yyyy-MM-dd, so it has to use that same form to
		// match a row.
		String today = KPIUtils.getToDayString();
		TempoSystemKpi tempoSystemMetric = this.metricDao.findOneByNativeSQLToBeanAuto(sql, new Object[]{today}, TempoSystemKpi.class);
		// No row for today, or a row without user JSON, yields 0.
		if (tempoSystemMetric == null) {
			return 0;
		}
		String userInfo = tempoSystemMetric.getUserInfo();
		if (userInfo == null) {
			return 0;
		}
		Map<String, Map<String, Object>> userInfos = (Map<String, Map<String, Object>>) JSONUtils.json2JavaBean(userInfo, Map.class);
		// Each top-level JSON key is one user entry, so a USERINFO of {"a":{...},"b":{...}} counts
		// 2.
		return userInfos.keySet().size();
	}

	@Override
	public long queryBusinessVisitCount() {
		// Sums TOTALNUM over all days; on an empty table SUM yields NULL, which getNum turns into
		// 0.
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_BUISNESS_VISITCOUNT);
		return getNum(result);
	}

	@Override
	public long queryBusinessSystemResponseTime() {
		// Times a load of every row in the resource table; the rows are discarded, only elapsed
		// milliseconds are returned, and a query failure propagates instead of yielding a time.
		long start = System.currentTimeMillis();
		this.metricDao.findByNativeSQLToListMap(QUERY_BUISNESS_SYSTEMRESPONSETIME);
		long end = System.currentTimeMillis();
		return end - start;
	}

	@Override
	public double queryBusinessDataTableSpace() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = QUERY_BUISNESS_DATATABLESPACE_MYSQL;
		String dialect = this.metricDao.getDialectString().toLowerCase();
		// Non-MySQL dialects return 0 before any connection is opened, since the query reads
		// MySQL's information_schema.
		if (dialect.indexOf("oracle")>-1 || dialect.indexOf("informix")>-1 || dialect.indexOf("dmdialect")>-1){
			return 0;
		}
		try {
			DataSource dataSource = KPIUtils.getDataSource();
			conn = dataSource.getConnection();
			// The connection's current catalog serves as the schema name, so only tables of the
			// database this data source points at are summed.
			String catalog = conn.getCatalog();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, catalog);
			rs = stmt.executeQuery();
			// If no row comes back, getObject throws and the catch below reports 0.
			rs.next();
			Object result = rs.getObject(1);
			if (result == null) {
				return 0;
			}
			// The SQL already returns megabytes truncated to two decimals, e.g. 5767168 bytes
			// gives 5.50.
			return Double.parseDouble(result.toString());
		} catch (Exception e) {
			// Any failure, including getting the data source or connection, is printed and
			// reported as 0 rather than thrown.
			e.printStackTrace();
			return 0;
		}finally{
			// Resources close in reverse order of opening; each is null-checked because an
			// exception may occur before it is assigned.
			try {
				if (rs != null) {
					rs.close();
				}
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

	@Override
	public long queryBusinessSystemDBTime() {
		// Elapsed milliseconds span both the full resource listing and the resource count query,
		// run back to back.
		long start = System.currentTimeMillis();
		this.metricDao.findByNativeSQLToListMap(QUERY_BUISNESS_SYSTEMRESPONSETIME);
		this.metricDao.findOneByNativeSQLToMap(QUERY_BUISNESS_SYSTEMDBTIME);
		long end = System.currentTimeMillis();
		return end - start;
	}

	@Override
	public List<Map<String, Object>> queryBusinessSystemLoginRoll() {
		String sql = QUERY_BUISNESS_DAYLOGINNUM_MYSQL;
		String dialect = this.metricDao.getDialectString().toLowerCase();
		if (dialect.indexOf("oracle") > -1 || dialect.indexOf("informix") > -1 || dialect.indexOf("dmdialect") > -1){
			sql = QUERY_BUISNESS_DAYLOGINNUM_ORACLE;
		}
		String today = KPIUtils.getToDayString();
		TempoSystemKpi tempoSystemMetric = this.metricDao.findOneByNativeSQLToBeanAuto(sql, new Object[]{today}, TempoSystemKpi.class);
		// Built before the lookup so both early exits return an empty, non-null list.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (tempoSystemMetric == null) {
			return list;
		}
		String userInfo = tempoSystemMetric.getUserInfo();
		if (userInfo == null) {
			return list;
		}
		Map<String, Map<String, Object>> userInfos = (Map<String, Map<String, Object>>) JSONUtils.json2JavaBean(userInfo, Map.class);
		// One map per user entry, the same entries queryBusinessDayLoginNum counts, so for the
		// same row the list size equals that count.
		for (Map.Entry<String, Map<String, Object>> c : userInfos.entrySet()) {
			list.add(c.getValue());
		}
		return list;
	}
	
	@Override
	public long queryProjectNum() {
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_PROJECTNUM);
		return getNum(result);
	}

	@Override
	public long queryVisualTopicsNum() {
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_VISUALTOPICSNUM);
		return getNum(result);
	}

	@Override
	public long queryVisualSceneNum() {
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_VISUALSCENENUM);
		return getNum(result);
	}

	@Override
	public long queryDMTopicsNum() {
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_DMTOPICSNUM);
		return getNum(result);
	}

	@Override
	public long queryDMFlowNum() {
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_DMFLOWNUM);
		return getNum(result);
	}

	@Override
	public long queryPublishVisualSceneNum() {
		String sql = QUERY_APP_PUBLISHVISUALSCENENUM;
		// When approval is enabled for type 1, only rows with APPROVESTATUS '2' count; the clause
		// is appended after the parenthesised type test, so it ANDs with the whole filter.
		if (BusinessAudit.isEnableApprove(1)) {
			sql += " AND APPROVESTATUS = '2' ";
		}
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(sql);
		return getNum(result);
	}
	
	@Override
	public double queryVisualSceneVisitedCoverageRate() {
		// The denominator is the same published-scene count as queryPublishVisualSceneNum,
		// approval filter included.
		String sql = QUERY_APP_PUBLISHVISUALSCENENUM;
		if (BusinessAudit.isEnableApprove(1)) {
			sql += " AND APPROVESTATUS = '2' ";
		}
		Map<String, Object> result1 = this.metricDao.findOneByNativeSQLToMap(sql);
		long total = getNum(result1);
		// The numerator counts distinct MESSAGE values among type-5 log rows.
		Map<String, Object> result2 = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_VISUALSCENEVISITEDCOVERAGERATE);
		long accessTotal = getNum(result2);
		// Both queries run before this check; with no published scenes the rate is 0 rather than
		// Infinity or NaN, which BigDecimal cannot represent.
		if (total == 0) {
			return 0;
		}
		// Example: 3 distinct visited messages over 8 published scenes gives 0.375, then 37.5 as a
		// percentage.
		double a = (double)accessTotal/(double)total;
		double value = a * 100;
		BigDecimal bd = new BigDecimal(value);
		// Rounded half-up to six decimals, e.g. 1 of 3 gives 33.333333.
		return bd.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	@Override
	public long queryVisulSceneVisitedNum() {
		// Counts every type-5 log row, repeats included, unlike the distinct count used for
		// coverage.
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_VISUALSCENEVISITEDHNUM);
		return getNum(result);
	}

	@Override
	public long queryPublishDataMiningFlowNum() {
		Map<String, Object> result = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_PUBLISHDATAMININGFLOWNUM);
		return getNum(result);
	}

	@Override
	public long queryDataMiningFlowRunningNum() {
		// Total runs are scheduled-job log entries joined to their jobs plus service log entries
		// joined to their services; e.g. 4 and 6 give 10.
		Map<String, Object> result1 = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_DATEMININGFLOWRUNNINGNUM_PART1);
		Map<String, Object> result2 = this.metricDao.findOneByNativeSQLToMap(QUERY_APP_DATEMININGFLOWRUNNINGNUM_PART2);
		long part1 = getNum(result1);
		long part2 = getNum(result2);
		return part1 + part2;
	}
	
	private long getNum(Map<String, Object> result) {
		// A missing row or a NULL TOTALNUM, such as SUM over an empty table, reads as 0.
		if (result == null) {
			return 0;
		}
		if (result.get("TOTALNUM") == null) {
			return 0;
		}
		// Parsing the text form through BigDecimal accepts whatever numeric type the driver
		// returns; longValue then drops any fraction, so 12.7 becomes 12.
		BigDecimal bd = new BigDecimal(result.get("TOTALNUM").toString());
		return bd.longValue();
	}

	
}
