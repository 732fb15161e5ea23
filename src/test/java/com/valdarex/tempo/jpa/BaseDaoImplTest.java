package com.valdarex.tempo.jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.dao.impl.BaseDaoImpl;
import com.valdarex.tempo.jpa.log.dao.ILogDao;
import com.valdarex.tempo.jpa.log.dao.impl.LogDaoImpl;
import com.valdarex.tempo.jpa.log.service.ILogService;
import com.valdarex.tempo.jpa.log.service.impl.LogEvent;
import com.valdarex.tempo.jpa.log.service.impl.LogServiceImpl;
import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The generic DAO on MariaDB with the statements as the callers write them: "?" parameters in HQL,
 * :inListN lists, native SQL read by upper-case keys, paging into a GridView, and the legacy
 * 0-based positions of queries made on getSession().
 */
public class BaseDaoImplTest {
	private static final String MODULE = "daotest";
	private static AnnotationConfigApplicationContext context;
	private static IBaseDao<Log, Long> dao;

	@SuppressWarnings("unchecked")
	@BeforeClass
	public static void start() {
		context = PlatformDbTestConfig.start(new Class<?>[] { Log.class }, BaseDaoImpl.class, LogDaoImpl.class,
				MupBeanUtils.class, LogEvent.class, LogServiceImpl.class);
		dao = context.getBean(IBaseDao.class);
		dao.delete("delete from Log where funcModule = ?", MODULE);
		for (int i = 1; i <= 5; i++) {
			Log log = new Log();
			log.setFuncModule(MODULE);
			log.setMessage("m" + i);
			log.setComment(i % 2 == 0 ? "even" : "odd");
			log.setCreateTime(new Date());
			dao.save(log);
		}
	}

	@AfterClass
	public static void stop() {
		dao.delete("delete from Log where funcModule = ?", MODULE);
		context.close();
	}

	@Test
	public void pageQueriesReturnThePageAndTheTotal() {
		GridView hql = dao.list("from Log l where l.funcModule = ? order by l.message", new Object[] { MODULE },
				PageAble.createPage(2, 2));
		assertEquals(Arrays.asList("m3", "m4"), messages(hql.getRows()));
		assertEquals(5, hql.getRecords());
		assertEquals(3, hql.getTotal());
		assertEquals(2, hql.getPage());
		assertEquals(2, dao.list("select l.comment, count(*) from Log l where l.funcModule = ? group by l.comment",
				new Object[] { MODULE }, PageAble.createPage(1, 10)).getRecords());

		GridView sql = dao.findByNativeSQLToGridMap(
				"select ID, MESSAGE from PF_TEMPO_LOG where FUNCMODULE = ? order by MESSAGE desc", new Object[] { MODULE },
				PageAble.createPage(3, 2));
		assertEquals(1, sql.getRows().size());
		assertEquals("m1", ((Map<?, ?>) sql.getRows().get(0)).get("MESSAGE"));
		assertEquals(5, sql.getRecords());
	}

	@Test
	public void hqlAndNativeQueriesReturnTheStoredRows() {
		assertEquals(2, context.getBean(ILogDao.class).countLog(MODULE, "even"));

		List<Map<String, Object>> rows = dao.findByNativeSQLToListMap(
				"select id, message from pf_tempo_log where funcmodule = ? and comments = ? order by message", MODULE,
				"even");
		assertEquals("m2", rows.get(0).get("MESSAGE"));
		assertEquals(rows.get(0).get("id"), rows.get(0).get("ID"));

		List<Log> listed = dao.list("from Log l where l.funcModule = ? and l.message in (:inList1)", MODULE,
				new String[] { "m1", "m5", "none" });
		assertEquals(2, listed.size());

		TransactionTemplate tx = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
		List<?> legacy = tx.execute(status -> dao.getSession()
				.createQuery("from Log where funcModule = ? and comment = ?").setParameter(0, MODULE)
				.setParameter(1, "odd").list());
		assertEquals(3, legacy.size());

		assertEquals("org.hibernate.dialect.MySQLDialect", dao.getDialectString());
	}

	@Test
	public void logSearchesKeepToTheGivenConditions() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("funcModule", MODULE);
		params.put("comment", "even");
		ILogDao logDao = context.getBean(ILogDao.class);
		GridView page = logDao.findLogsByPage(params, PageAble.createPage(1, 10));
		assertEquals(2, page.getRecords());
		for (Object row : page.getRows()) {
			assertEquals(MODULE + " even", ((Log) row).getFuncModule() + " " + ((Log) row).getComment());
		}
		params.put("message", "m%4");
		assertEquals(1, logDao.listLogs(params).size());
	}

	@Test
	public void logServiceStoresTheLogThroughTheEventBus() throws InterruptedException {
		Log log = new Log();
		log.setFuncModule(MODULE);
		log.setComment("posted");
		log.setCreateTime(new Date());
		context.getBean(ILogService.class).saveLog(log);
		ILogDao logDao = context.getBean(ILogDao.class);
		for (int i = 0; i < 50 && logDao.countLog(MODULE, "posted") == 0; i++) {
			Thread.sleep(100);
		}
		// the bus is static: a web context started earlier in this JVM stores the posted log as well
		assertTrue(logDao.countLog(MODULE, "posted") >= 1);
		dao.delete("delete from Log where funcModule = ? and comment = ?", new Object[] { MODULE, "posted" });
	}

	private static List<String> messages(List<?> logs) {
		return Arrays.asList(((Log) logs.get(0)).getMessage(), ((Log) logs.get(1)).getMessage());
	}
}
