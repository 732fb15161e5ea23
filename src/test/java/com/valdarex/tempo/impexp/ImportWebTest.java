package com.valdarex.tempo.impexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.utils.TempoCipher;
import com.valdarex.tempo.web.WebHarness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Excel imports (/importcommon/service/import): employees (config tempo.import.emp), whose valid
 * rows become employees with a login while rows failing a check or naming an organisation outside
 * the root are marked in the error file that /importcommon/service/downloadError hands back; and
 * organisations (tempo.import.org), saved parents first, refusing cycles.
 */
public class ImportWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final String SUFFIX = Long.toString(System.nanoTime() % 1000000000L, 36);

	private static final String ROOT = "IR" + SUFFIX;

	@AfterClass
	public static void cleanUp() throws Exception {
		sql("delete from PF_USER_INFO where USER_ID in (select ID from PF_ORG_USER where CODE like ?)", "I%" + SUFFIX);
		sql("delete from PF_ORG_USER where CODE like ?", "I%" + SUFFIX);
		sql("delete from PF_ORG_DEPARTMENT where DEPTCODE like ?", "O%" + SUFFIX);
		sql("delete from PF_ORG_DEPARTMENT where DEPTCODE = ?", ROOT);
	}

	@BeforeClass
	public static void rootOrganisation() throws Exception {
		JsonNode root = JSON.readTree(WebHarness.post("/org/save", "org", "{\"name\":\"import root " + SUFFIX + "\",\"simpleName\":\"r\",\"deptCode\":\""
				+ ROOT + "\",\"parentId\":\"1\",\"dLevel\":\"0\",\"sort\":1}").body);
		assertTrue(root.toString(), root.get("success").asBoolean());
	}

	@Test
	public void validRowsBecomeEmployeesAndBadRowsLandInTheErrorFile() throws Exception {
		String dlc = dLevelCode(ROOT);
		byte[] sheet = workbook(new String[][] { { "code", "name", "sex", "dept", "login" },
				{ "IA" + SUFFIX, "import ok " + SUFFIX, "女", ROOT, "ia" + SUFFIX },
				{ "IB" + SUFFIX, "", "男", ROOT, "ib" + SUFFIX }, // no name
				{ "IC" + SUFFIX, "import lost " + SUFFIX, "男", "nowhere" + SUFFIX, "ic" + SUFFIX } }); // unknown organisation
		JsonNode answer = upload("tempo.import.emp", "emps.xls", sheet, dlc);
		assertEquals(answer.toString(), "error", answer.get("type").asText());
		assertEquals(2, answer.get("errorCount").asInt());
		assertEquals(1, answer.get("successCount").asInt());
		assertEquals("xls", answer.get("originName").asText());

		JsonNode users = JSON.readTree(WebHarness.post("/orguser/listOrgUser", "name", "import", "page", "1", "rows", "100").body).get("rows");
		int found = 0;
		for (JsonNode user : users) {
			if (user.get("code").asText().endsWith(SUFFIX)) {
				found++;
				assertEquals("IA" + SUFFIX, user.get("code").asText());
				assertEquals(2, user.get("sex").asInt());
			}
		}
		assertEquals(1, found);
		assertEquals("ia" + SUFFIX, scalar("select i.USER_NAME from PF_USER_INFO i join PF_ORG_USER u on u.ID = i.USER_ID where u.CODE = ?", "IA" + SUFFIX));

		HttpURLConnection con = (HttpURLConnection) new URL(WebHarness.baseUrl() + "/importcommon/service/downloadError/" + answer.get("errorId").asText()
				+ "/xls").openConnection();
		assertEquals(200, con.getResponseCode());
		assertTrue(con.getHeaderField("Content-Disposition"), con.getHeaderField("Content-Disposition").contains("errors.xls"));
		byte[] bytes = con.getInputStream().readAllBytes();
		try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(bytes))) {
			Sheet s = wb.getSheetAt(0);
			assertNull(s.getRow(1).getCell(10));
			assertTrue(s.getRow(2).getCell(10).getStringCellValue().contains("2"));
			assertTrue(s.getRow(3).getCell(10).getStringCellValue().contains("所属组织机构编码不存在"));
		}

		// the existing employee IA given the login of another employee (ID, saved by the row before) is refused and keeps its own
		JsonNode again = upload("tempo.import.emp", "emps.xls", workbook(new String[][] { { "code", "name", "sex", "dept", "login" },
				{ "ID" + SUFFIX, "second " + SUFFIX, "男", ROOT, "id" + SUFFIX },
				{ "IA" + SUFFIX, "import ok " + SUFFIX, "女", ROOT, "id" + SUFFIX } }), dlc);
		assertEquals(again.toString(), "error", again.get("type").asText());
		assertEquals(1, again.get("errorCount").asInt());
		assertEquals("ia" + SUFFIX, scalar("select i.USER_NAME from PF_USER_INFO i join PF_ORG_USER u on u.ID = i.USER_ID where u.CODE = ?", "IA" + SUFFIX));
		assertEquals("id" + SUFFIX, scalar("select i.USER_NAME from PF_USER_INFO i join PF_ORG_USER u on u.ID = i.USER_ID where u.CODE = ?", "ID" + SUFFIX));
	}

	@Test
	public void importedLoginsGetTheInitialPasswordOfTheSetting() throws Exception {
		String before = LoadProperties.getPro("tempo_security_initPassword");
		LoadProperties.setPro("tempo_security_initPassword", "Initial-7");
		try {
			JsonNode answer = upload("tempo.import.emp", "emps.xls", workbook(new String[][] { { "code", "name", "sex", "dept", "login" },
					{ "IE" + SUFFIX, "initial emp " + SUFFIX, "女", ROOT, "ie" + SUFFIX } }), dLevelCode(ROOT));
			assertEquals(answer.toString(), "ok", answer.get("type").asText());
		} finally {
			if (before == null) {
				LoadProperties.getProp().remove("tempo_security_initPassword");
			} else {
				LoadProperties.setPro("tempo_security_initPassword", before);
			}
		}
		assertEquals(TempoCipher.userPwdEncode("Initial-7"),
				scalar("select i.PASSWORD from PF_USER_INFO i join PF_ORG_USER u on u.ID = i.USER_ID where u.CODE = ?", "IE" + SUFFIX));
	}

	@Test
	public void organisationsAreImportedUnderTheirParentsAndCyclesAreRefused() throws Exception {
		String dlc = dLevelCode(ROOT);
		// the child comes first in the file: its parent, a row further down, is saved before it
		JsonNode answer = upload("tempo.import.org", "orgs.xls", workbook(new Object[][] { { "code", "name", "simple", "parent", "type", "sort", "remark" },
				{ "OB" + SUFFIX, "org b", "b", "OA" + SUFFIX, "部门", "2" },
				{ "OA" + SUFFIX, "org a", "a", ROOT, "部门", "1", 3.7 }, // a remark Excel keeps as a number
				{ "OC" + SUFFIX, "org c", "c", "OA" + SUFFIX, "机构", "3" } }), dlc); // an institution under a department
		assertEquals(answer.toString(), "error", answer.get("type").asText());
		assertEquals(1, answer.get("errorCount").asInt());
		assertEquals(2, answer.get("successCount").asInt());
		String a = scalar("select ID from PF_ORG_DEPARTMENT where DEPTCODE = ?", "OA" + SUFFIX);
		assertEquals(scalar("select ID from PF_ORG_DEPARTMENT where DEPTCODE = ?", ROOT), scalar("select PARENT_ID from PF_ORG_DEPARTMENT where DEPTCODE = ?", "OA" + SUFFIX));
		assertEquals(a, scalar("select PARENT_ID from PF_ORG_DEPARTMENT where DEPTCODE = ?", "OB" + SUFFIX));
		assertNull(scalar("select ID from PF_ORG_DEPARTMENT where DEPTCODE = ?", "OC" + SUFFIX));
		assertEquals("3.7", scalar("select REMARK from PF_ORG_DEPARTMENT where DEPTCODE = ?", "OA" + SUFFIX));

		JsonNode cycle = upload("tempo.import.org", "orgs.xls", workbook(new String[][] { { "code", "name", "simple", "parent", "type", "sort" },
				{ "OZ" + SUFFIX, "org z", "z", ROOT, "部门", "1" }, { "OX" + SUFFIX, "org x", "x", "OY" + SUFFIX, "部门", "1" },
				{ "OY" + SUFFIX, "org y", "y", "OX" + SUFFIX, "部门", "1" } }), dlc);
		assertEquals(cycle.toString(), "commonError", cycle.get("type").asText());
		assertNull(scalar("select ID from PF_ORG_DEPARTMENT where DEPTCODE = ?", "OZ" + SUFFIX));
	}

	/** An .xls of the rows: text cells, numeric cells for numbers, no cell for "". */
	private static byte[] workbook(Object[][] rows) throws Exception {
		try (Workbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet("emp");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					if (rows[r][c] instanceof Number) {
						row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
					} else if (!((String) rows[r][c]).isEmpty()) {
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
			wb.write(out);
			return out.toByteArray();
		}
	}

	private static JsonNode upload(String configId, String fileName, byte[] content, String rootDlc) throws Exception {
		WebHarness.Response r = WebHarness.upload("/importcommon/service/import", "file", fileName, content, "configId", configId,
				"rootOrgCode", ROOT, "rootDLevelCode", rootDlc);
		assertEquals(r.toString(), 200, r.status);
		return JSON.readTree(r.body);
	}

	private static String dLevelCode(String deptCode) throws Exception {
		return scalar("select DLEVELCODE from PF_ORG_DEPARTMENT where DEPTCODE = ?", deptCode);
	}

	private static String scalar(String query, String param) throws Exception {
		try (Connection c = WebHarness.platformDb(); PreparedStatement ps = c.prepareStatement(query)) {
			ps.setString(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
