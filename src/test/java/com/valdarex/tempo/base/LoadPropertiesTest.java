package com.valdarex.tempo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.base.config.LoadProperties;

import org.junit.Test;

public class LoadPropertiesTest {

	@Test
	public void shippedDefaultsPointAtThisMachine() {
		assertEquals("merit-process", LoadProperties.getPro("tempo_mine_server_master_type"));
		assertEquals("127.0.0.1:10066", LoadProperties.getPro("tempo_mine_service_masters"));
		String home = LoadProperties.getPro("tempo_home");
		assertFalse(home, home.contains("${"));
		assertEquals(home + "/mine/models", LoadProperties.getPro("tempo_mine_hdfs_model_path"));

		// a value set at run time is seen by both getters
		LoadProperties.getProp().put("tempo_mine_deploy_sync_mode", "SYNC_ON_HDFS");
		assertEquals("SYNC_ON_HDFS", LoadProperties.getPro("tempo_mine_deploy_sync_mode"));
		LoadProperties.setPro("tempo_mine_deploy_sync_mode", "SYNC_ON_LOCAL");
		assertTrue(LoadProperties.getProp().get("tempo_mine_deploy_sync_mode").equals("SYNC_ON_LOCAL"));
	}
}
