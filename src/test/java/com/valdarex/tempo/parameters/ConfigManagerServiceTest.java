package com.valdarex.tempo.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.jpa.PlatformDbTestConfig;
import com.valdarex.tempo.jpa.dao.impl.BaseDaoImpl;
import com.valdarex.tempo.parameters.dao.impl.ConfigManagerDao;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.parameters.service.impl.ConfigManagerService;
import com.valdarex.tempo.utils.TempoCipher;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The parameters service on MariaDB: values are saved, read back by type, updated by key and removed by
 * type, through ConfigManagerDao's HQL with "?" parameters.
 */
public class ConfigManagerServiceTest {
	private static final String TYPE = "PARAMTEST_CONFIG";
	private static AnnotationConfigApplicationContext context;
	private static IConfigManagerService service;

	@BeforeClass
	public static void start() {
		context = PlatformDbTestConfig.start(new Class<?>[] { ConfigBean.class }, BaseDaoImpl.class,
				ConfigManagerDao.class, ConfigManagerService.class);
		service = context.getBean(IConfigManagerService.class);
		service.deleteConfigByType(TYPE);
	}

	@AfterClass
	public static void stop() {
		service.deleteConfigByType(TYPE);
		context.close();
	}

	@Test
	public void savesAndReadsBackConfigValues() {
		service.saveConfig(Arrays.asList(new ConfigBean(TYPE, "paramtest_mail_host", "smtp.local"),
				new ConfigBean(TYPE, "paramtest_mail_port", "25")));
		Map<String, ConfigBean> saved = service.listConfig(TYPE);
		assertEquals(2, saved.size());
		assertEquals("smtp.local", saved.get("paramtest_mail_host").getValue());

		Map<String, Object> change = new HashMap<>();
		change.put("key", "paramtest_mail_port");
		change.put("value", "2525");
		assertTrue(service.updateConfig(Collections.singletonList(change)));
		assertEquals("2525", service.listConfig(TYPE).get("paramtest_mail_port").getValue());
		assertEquals(2, service.listConfigLikeKey("paramtest_mail").size());

		assertEquals(2, service.deleteConfigByType(TYPE));
		assertTrue(service.listConfig(TYPE).isEmpty());
	}

	/**
	 * A Redis address is kept as host:port:password with the password encrypted (here SM4); the
	 * list gives it in plain text, but the stored row keeps the encrypted text.
	 */
	@Test
	public void listedRedisPasswordStaysEncryptedInTheTable() throws Exception {
		Field alg = TempoCipher.class.getDeclaredField("otherAlg");
		alg.setAccessible(true);
		Object savedAlg = alg.get(null);
		String savedKey = LoadProperties.getPro("tempo_sm4_key");
		alg.set(null, "SM4");
		LoadProperties.setPro("tempo_sm4_key", "0123456789abcdeffedcba9876543210");
		try {
			String stored = "127.0.0.1:6379:" + TempoCipher.otherPwdEncrypt("redis-pass");
			service.saveConfig(Collections.singletonList(new ConfigBean(TYPE, "CACHE_REDIS_HOSTS_KEY", stored)));
			assertEquals("127.0.0.1:6379:redis-pass", service.listConfig(TYPE).get("CACHE_REDIS_HOSTS_KEY").getValue());
			assertEquals(stored, new JdbcTemplate(context.getBean(DataSource.class)).queryForObject(
					"select CONFIGVALUE from PF_TEMPO_PARAMETERS where CONFIGKEY = 'CACHE_REDIS_HOSTS_KEY'", String.class));
		} finally {
			service.deleteConfigByType(TYPE);
			alg.set(null, savedAlg);
			LoadProperties.setPro("tempo_sm4_key", savedKey);
		}
	}
}
