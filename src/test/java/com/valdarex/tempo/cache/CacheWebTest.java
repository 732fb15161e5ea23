package com.valdarex.tempo.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.cache.service.CacheServiceContext;
import com.valdarex.tempo.cache.service.CacheServiceFacade;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.syscache.service.SysCacheServiceContext;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.MD5Util;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * The data and system caches on the Redis server of 127.0.0.1:6379, set up through their config
 * pages: a wrong server is reported by the connection test; once the platform runs on the saved
 * settings, a value put in the data cache is in Redis and read back, and the page's clear empties
 * it; the system cache carries the kick-out message from publisher to subscriber. The connection test
 * of cluster mode passes on the loopback Redis cluster of 127.0.0.1:7000-7002 and fails on a server
 * that is no cluster.
 */
public class CacheWebTest {

	private static final String REDIS_PORT = "6379";

	@BeforeClass
	public static void start() {
		WebHarness.start();
	}

	@Test
	public void dataCacheOnRedisReadBackAndClearedFromThePage() throws Exception {
		String closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = String.valueOf(s.getLocalPort());
		}
		assertFalse(status(WebHarness.post("/cacheconfig/test", redis("CACHE_", closedPort))));
		assertTrue(status(WebHarness.post("/cacheconfig/test", redis("CACHE_", REDIS_PORT))));

		IConfigManagerService configs = MupBeanUtils.getBean(IConfigManagerService.class);
		Map<String, ConfigBean> before = configs.listConfig("CACHE_CONFIG");
		try {
			String[] settings = redis("CACHE_", REDIS_PORT);
			String[] save = new String[settings.length + 2];
			System.arraycopy(settings, 0, save, 0, settings.length);
			save[settings.length] = "CACHE_IS_USED";
			save[settings.length + 1] = "true";
			assertTrue(status(WebHarness.post("/cacheconfig/saveCacheConfig", save)));
			JsonNode loaded = json(WebHarness.post("/cacheconfig/loadCacheConfig"));
			assertEquals("127.0.0.1:" + REDIS_PORT, loaded.get("CACHE_REDIS_HOSTS_KEY").asText());
			restart(CacheServiceContext.class, "paramObject", "cacheService", "cacheType");

			String key = "cache-test-" + System.nanoTime();
			CacheServiceFacade.put(key, new ArrayList<>(java.util.Arrays.asList("a", "b")));
			try (Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(REDIS_PORT))) {
				assertTrue(jedis.exists(MD5Util.getMD5(key).getBytes()));
				assertEquals(java.util.Arrays.asList("a", "b"), CacheServiceFacade.get(key));
				assertTrue(status(WebHarness.post("/cacheconfig/clearCache")));
				assertFalse(jedis.exists(MD5Util.getMD5(key).getBytes()));
			}
			assertNull(CacheServiceFacade.get(key));
		} finally {
			configs.deleteConfigByType("CACHE_CONFIG");
			configs.saveConfig(new ArrayList<>(before.values()));
			restart(CacheServiceContext.class, "paramObject", "cacheService", "cacheType");
		}
		for (String page : new String[] { "/cacheconfig/view/index", "/syscacheconfig/view/index" }) {
			WebHarness.Response r = WebHarness.get(page);
			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("<title>缓存配置</title>"));
		}
	}

	@Test
	public void kickMessageGoesThroughTheSystemCacheOnRedis() throws Exception {
		assertTrue(status(WebHarness.post("/syscacheconfig/test", redis("SYS_CACHE_", REDIS_PORT))));
		IConfigManagerService configs = MupBeanUtils.getBean(IConfigManagerService.class);
		Map<String, ConfigBean> before = configs.listConfig("SYS_CACHE_CONFIG");
		try {
			assertTrue(status(WebHarness.post("/syscacheconfig/saveSysCacheConfig", redis("SYS_CACHE_", REDIS_PORT))));
			restart(SysCacheServiceContext.class, "sysCacheParamObject", "sysCacheService", "cacheType");
			assertEquals("redis", SysCacheServiceFacade.getCacheType());

			CountDownLatch subscribed = new CountDownLatch(1);
			BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
			JedisPubSub listener = new JedisPubSub() {
				@Override
				public void onSubscribe(String channel, int count) {
					subscribed.countDown();
				}

				@Override
				public void onMessage(String channel, String message) {
					received.add(message);
					unsubscribe();
				}
			};
			Thread subscriber = new Thread(() -> SysCacheServiceFacade.subscribeKickMsg(listener));
			subscriber.start();
			assertTrue(subscribed.await(10, TimeUnit.SECONDS));
			SysCacheServiceFacade.publishKickMsg("kicked-user");
			assertEquals("kicked-user", received.poll(10, TimeUnit.SECONDS));
			subscriber.join(10000);
		} finally {
			configs.deleteConfigByType("SYS_CACHE_CONFIG");
			configs.saveConfig(new ArrayList<>(before.values()));
			restart(SysCacheServiceContext.class, "sysCacheParamObject", "sysCacheService", "cacheType");
		}
	}

	@Test
	public void clusterConnectionTestedFromThePage() throws Exception {
		String[] cluster = { "CACHE_SERVER", "redis", "CACHE_REDIS_DEPLOY", "cluster" };
		String[] nodes = new String[cluster.length + 18];
		System.arraycopy(cluster, 0, nodes, 0, cluster.length);
		for (int i = 0; i < 3; i++) {
			String[] node = { "CACHE_REDIS_IP_KEY_" + i, "127.0.0.1", "CACHE_REDIS_PORT_KEY_" + i, String.valueOf(7000 + i),
					"CACHE_REDIS_PASS_KEY_" + i, "" };
			System.arraycopy(node, 0, nodes, cluster.length + 6 * i, 6);
		}
		assertTrue(status(WebHarness.post("/cacheconfig/test", nodes)));
		String[] standAlone = redis("CACHE_", REDIS_PORT);
		standAlone[3] = "cluster";
		assertFalse(status(WebHarness.post("/cacheconfig/test", standAlone)));
	}

	/** the config page's fields for one Redis server on 127.0.0.1 (no password) */
	private static String[] redis(String prefix, String port) {
		return new String[] { prefix + "SERVER", "redis", prefix + "REDIS_DEPLOY", "stand-alone", prefix + "REDIS_IP_KEY_1",
				"127.0.0.1", prefix + "REDIS_PORT_KEY_1", port, prefix + "REDIS_PASS_KEY_1", "" };
	}

	/**
	 * What a restart of the platform does for a cache: its context forgets the settings and the
	 * backend chosen at start, and reads the saved settings again.
	 */
	private static void restart(Class<?> context, String... statics) throws Exception {
		for (String name : statics) {
			Field f = context.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		context.getMethod("init").invoke(MupBeanUtils.getBean(context));
	}

	private static boolean status(WebHarness.Response r) throws Exception {
		return json(r).get("status").asBoolean();
	}

	private static JsonNode json(WebHarness.Response r) throws Exception {
		return new ObjectMapper().readTree(r.body);
	}
}
