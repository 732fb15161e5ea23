package com.valdarex.tempo.chart;

import static com.valdarex.tempo.chart.ChartTypesWebTest.JSON;
import static com.valdarex.tempo.chart.ChartTypesWebTest.chartParams;
import static com.valdarex.tempo.chart.ChartTypesWebTest.column;
import static com.valdarex.tempo.chart.ChartTypesWebTest.map;
import static com.valdarex.tempo.chart.ChartTypesWebTest.sql;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdarex.tempo.web.WebHarness;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dynamic text (with its comments) over HTTP, on the sales table of
 * {@link ChartTypesWebTest}.
 */
public class DynamicTextWebTest {

	@BeforeClass
	public static void start() throws Exception {
		ChartTypesWebTest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		ChartTypesWebTest.stop();
	}

	@Test
	public void dynamicTextFillsInTheMeasureAndTheComment() throws Exception {
		String comment = "comment-" + UUID.randomUUID();
		sql("insert into PF_TEMPO_DYNAMICTEXT_COMMENT (ID, TARGETNAME, TARGETCONTENT, STATE) values (?, '说明', ?, 1)",
				new Object[] { comment, "<up 5%>" });
		try {
			Map<String, Object> panel = chartParams("dynamictext", Collections.singletonList(
					column("AMT", "c_amt", "measure", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM")))),
					"sales");
			JsonNode text = JSON.readTree(WebHarness.post("/dynamictextController/loadData", "chartsParams",
					JSON.writeValueAsString(Collections.singletonList(panel)), "userParams", "{}",
					"textData", "合计{p1.c_amt}元 {" + comment + "}", "formatter", "", "filters", "").body);
			assertEquals(text.toString(), "合计76元 &lt;up 5%&gt;", text.get("text").asText());
			assertEquals("[\"" + comment + "\"]", text.get("targetIds").toString());
		} finally {
			sql("delete from PF_TEMPO_DYNAMICTEXT_COMMENT where ID = ?", new Object[] { comment });
		}
	}

}
