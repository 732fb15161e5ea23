package com.valdarex.tempo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

public class PlatformUtilsTest {

	@Test
	public void idsAre32HexAndUnique() {
		String a = IDGenerator.getUUID();
		assertTrue(a, a.matches("[0-9a-f]{32}"));
		assertNotEquals(a, IDGenerator.getUUID());
	}

	@Test
	public void datesParseFormatAndQuarters() {
		Date d = DateUtils.parseDateTime("2018-08-05 13:04:05");
		assertEquals("2018-08-05", DateUtils.format(d));
		assertEquals("2018-08-05 13:04:05", DateUtils.format(d, "yyyy-MM-dd HH:mm:ss"));
		assertNull(DateUtils.parse("05/08/2018", "yyyy-MM-dd"));
		// 2018-08-05 is a Sunday: its week began on Monday 07-30
		assertEquals("2018-07-30", DateUtils.format(DateUtils.getThisWeekMonday(d)));
		assertEquals("2018-07-30", DateUtils.format(DateUtils.getThisWeekMonday(DateUtils.parseDate("2018-07-30"))));
		assertEquals("3", DateUtils.getQuarter(d));
		assertEquals("2018-3", DateUtils.getYearQuarter(d));
		assertEquals("2018-07-01", DateUtils.format(DateUtils.parseYQ("2018-3")));
		assertEquals("2019-1", DateUtils.formatYQ(DateUtils.addMonth(DateUtils.parseYQ("2018-4"), 3)));
	}

	@Test
	public void md5KnownValue() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.get("abc"));
		assertEquals(MD5.get("数据"), MD5.get(new ByteArrayInputStream("数据".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void desKnownValueAndRoundTrip() {
		// the classic DES example: key 133457799BBCDFF1, block 0123456789ABCDEF
		assertEquals("85E813540F0AB405", Des.strEnc("\u0123\u4567\u89ab\ucdef", "\u1334\u5779\u9bbc\udff1", null, null));
		String secret = "密码Pass:12";
		String enc = Des.strEnc(secret, "a2", "B3", "C4");
		assertTrue(enc, enc.matches("([0-9A-F]{16}){3}"));
		assertEquals(secret, Des.strDec(enc, "a2", "B3", "C4"));
		assertNotEquals(secret, Des.strDec(enc, "a2", "b3", "C4"));
		String k = "0123456789abcdef0123456789abcdef";
		assertEquals("[{\"clientCode\":\"c1\"}]", Des.strDec(Des.strEnc("[{\"clientCode\":\"c1\"}]", k, k, k), k, k, k));
	}

	@Test
	public void replaceArrayFillsIndexes() {
		assertEquals("b then a, b", Utils.replaceArray("{1} then {0}, {1}", new Object[] { "a", "b" }));
	}
}
