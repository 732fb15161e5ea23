package com.valdarex.tempo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;

import org.junit.Test;

/** The engine's static settings holders start from the shipped platform.properties. */
public class MineSettingsDefaultsTest {

	@Test
	public void engineLoadsShippedSettings() throws Exception {
		assertEquals(10066, Integer.parseInt(Configuration.getConfigValue(Configuration.SERVER_CONFIG_SERVICE_PORT_KEY)));
		assertEquals("127.0.0.1:10066", Configuration.getMasters()[0]);
		assertEquals("merit-process", MinePathConstantsUtils.getExecute_way());
		assertEquals(LoadProperties.getPro("tempo_home"), MinePathConstantsUtils.getTempoHome());
		assertTrue(MinePathConstantsUtils.getKerberosConfigPath().startsWith(LoadProperties.getPro("tempo_home")));
	}
}
