/*
 * Reads a whole file from HDFS through HdfsUtil and infers a name, position and type for each of
 * its columns. The entry method returns early with "fault" or "empty" when the text is unusable.
 * Otherwise it hands the text to one of three parsers (JSON, delimited text or a "name##type@@"
 * schema string), chosen by fileType, and adds the raw text and the helper's dataList to the
 * parser's map. Each parser returns a "result" status and, on success, a "resultData" list of
 * column maps with columnName, columnIndex, columnType and columnDataType. The JSON and text
 * parsers widen one type per column row by row through getDataType, and every parser turns the
 * type name into a number through parseColumnType.
 */
package com.valdarex.tempo.mine.cloud.io.readhdfs.service.impl;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.cloud.io.readhdfs.service.IReadHdfsService;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Service;

@Service
public class ReadHdfsServiceImpl implements IReadHdfsService {

	@Override
	public Map<Object, Object> getColumnNameAndTypeByFile(String filePath, String fileType, String fileEncode,
			String splitChar, Boolean showTableTitle) {

		Map<Object, Object> map = new HashMap<>();

		try {

			// The helper is expected to return both the text under "fileStr" and rows under
			// "dataList", and both are copied into the response below.
			Map<String, Object> resultMap = HdfsUtil.getHdfsAllContent(filePath, fileEncode, fileType);

			String fileStr = resultMap.get("fileStr").toString();

			// The helper can put the word "fault" in place of real content, so that value is
			// treated as a read failure rather than as data.
			if (fileStr.trim().equals("fault")) {
				map.put("result", "fault");
				return map;
			}

			if (fileStr.trim().equals("")) {
				map.put("result", "empty");
				return map;
			}

			// The parser's map replaces the one built here, so the extra keys must be added after
			// this call.
			map = this.getColumn(fileType, fileStr, fileEncode, splitChar, showTableTitle);
			map.put("fileStr", fileStr);
			map.put("dataList", resultMap.get("dataList"));
		} catch (IOException e) {
			map.put("result", "fault");
		}

		return map;
	}
	
	public Map<Object, Object> getColumn(String fileType, String fileStr, String fileEncode, String splitChar,
			Boolean showTableTitle) {

		Map<Object, Object> map = new HashMap<>();

		// The type names are matched without regard to case, so "json" and "Json" behave the same,
		// and any other type yields "fault".
		if ("JSON".equalsIgnoreCase(fileType)) {
			map = parseJsonChar(fileStr);
		} else if ("TXT".equalsIgnoreCase(fileType)) {
			map = parseTxtChar(fileStr, showTableTitle, splitChar);
		} else if ("PARQUET".equalsIgnoreCase(fileType)) {
			
			map = parseParquetChar(fileStr);
		} else {
			map.put("result", "fault");
		}

		return map;
	}

	public static void main(String[] args) {

	}

	public static Map<Object, Object> parseJsonChar(String jsonStr) {

		Map<Object, Object> result = new HashMap<>();
		List<Map<Object, Object>> columnList = new ArrayList<>();
		Map<Object, Object> columnMap = new HashMap<>();
		List<String> columnNameList = new ArrayList<>();

		if (null == jsonStr || "".equals(jsonStr) || "null".equals(jsonStr)) {
			result.put("result", "fault");
			return result;
		}

		jsonStr = jsonStr.trim();
		char ch = 0xfeff;
		// Every U+FEFF character is removed from the text, not only a leading one.
		jsonStr = jsonStr.replaceAll(ch + "", "");

		if (!jsonStr.isEmpty()) {
			System.out.println((int) jsonStr.charAt(0));
		}

		System.out.println(jsonStr);
        if (jsonStr.length() > 2) {
            System.out.println(jsonStr.charAt(2));
        }
		
		// Missing brackets are added at either end, so a bare object or a comma-separated run of
		// objects still parses as an array, e.g. {"a":1},{"a":2} becomes [{"a":1},{"a":2}].
		if (!jsonStr.startsWith("[")) {
			jsonStr = "[" + jsonStr;
		}

		if (!jsonStr.endsWith("]")) {
			jsonStr = jsonStr + "]";
		}

		try {

			// 替换class字段名
			if (jsonStr.contains("\"class\"")) {
				// Every quoted "class" in the text, values included, is swapped for a placeholder
				// before parsing, and the loop below turns the placeholder back into "class" in
				// the output.
				jsonStr = jsonStr.replace("\"class\"", "\"fdmerit_class_fdmerit\"");
			}
			JSONArray array = JSONArray.fromObject(jsonStr);
			for (int i = 0; i < array.size(); i++) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> rowMap = (Map<Object, Object>) array.get(i);

				Iterator<Object> ite = rowMap.keySet().iterator();
				while (ite.hasNext()) {
					Object columnName = ite.next();
					// The list keeps the column order as first seen across all rows, while
					// columnMap, a HashMap, only holds the type.
					if (!columnNameList.contains(columnName)) {
						columnNameList.add(columnName.toString());
					}

					// The new type is merged with the type already held for this column, so one
					// non-numeric value anywhere makes the whole column String.
					columnMap.put(columnName,
							getDataType(rowMap.get(columnName).toString(), columnMap.get(columnName)));
				}

			}

			int index = 0;
			for (int i = 0; i < columnNameList.size(); i++) {

				Map<Object, Object> mapTemp = new HashMap<>();
				// 还原class字段名
				if ("fdmerit_class_fdmerit".equals(columnNameList.get(i).toString())) {
					mapTemp.put("columnName", "class");
				} else {
					mapTemp.put("columnName", columnNameList.get(i));
				}

				mapTemp.put("columnIndex", index++);
				mapTemp.put("columnType", columnMap.get(columnNameList.get(i)));
				mapTemp.put("columnDataType", parseColumnType(columnMap.get(columnNameList.get(i))));
				columnList.add(mapTemp);
			}

			result.put("result", "success");
			result.put("resultData", columnList);
		} catch (Exception e) {
			e.printStackTrace();
			result.put("result", "fault");
		}
		return result;
	}

	public static Map<Object, Object> parseTxtChar(String txtStr, Boolean showTableTitle, String splitChar) {
		Map<Object, Object> result = new HashMap<>();

		// 字段相关信息，包含{字段名称，类型}
		List<Map<Object, Object>> columnList = new ArrayList<>();

		// 字段和数据类型
		Map<Object, Object> columnMap = new HashMap<>();

		// 解析到的字段名称
		List<String> columnNameList = new ArrayList<>();

		if (null == txtStr || "".equals(txtStr) || "null".equals(txtStr)) {
			result.put("result", "fault");
			return result;
		}

		try {
			// 按行切割
			String[] arrays = txtStr.split("\n");

			int index = 0;
			// 去除开始空行，防止第一行为空
			while (arrays[index].trim().equals("")) {
				index++;
			}

			String firstRowStr = arrays[index];

			if (showTableTitle) {
				// 获取txt文件第一行
				for (int i = 0; i < firstRowStr.split(splitChar).length; i++) {
					columnNameList.add(firstRowStr.split(splitChar)[i]);
				}
			} else {
				for (int i = 0; i < firstRowStr.split(splitChar).length; i++) {
					columnNameList.add("att" + i);
				}
			}

			for (int i = 0; i < arrays.length; i++) {

				String rowData = arrays[i];
				if (rowData.trim().equals("")) {
					// 跳过空行
					continue;
				}

				// 按分隔符切割
				String[] rowStr = rowData.split(splitChar);

				for (int j = 0; j < rowStr.length; j++) {

					// 跳过标题行
					if (index == i && showTableTitle) {
						continue;
					}

					// A row with more fields than the header throws MineException with code
					// ALG-E140, which the catch below turns into "fault". Shorter rows are
					// accepted and leave the later columns untyped.
					if (columnNameList.size() <= j) {
						// 数据与字段数量不符合
						MineException e = new MineException();
						e.setCode("ALG-E140");
						throw e;
					}

					columnMap.put(columnNameList.get(j),
							getDataType(rowStr[j], columnMap.get(columnNameList.get(j))));
				}
			}

			// A column that never received a value, such as one with only a header, is set to
			// String.
			for (int i = 0; i < columnNameList.size(); i++) {
				if (!columnMap.containsKey(columnNameList.get(i))) {
					columnMap.put(columnNameList.get(i), "String");
				} else if (null == columnMap.get(columnNameList.get(i))
						|| "".equals(columnMap.get(columnNameList.get(i)))) {
					columnMap.put(columnNameList.get(i), "String");
				}
			}
			// index is reset to number the columns from 0.
			index = 0;
			for (int i = 0; i < columnNameList.size(); i++) {

				Map<Object, Object> mapTemp = new HashMap<>();
				mapTemp.put("columnName", columnNameList.get(i));
				mapTemp.put("columnIndex", index++);
				mapTemp.put("columnType", columnMap.get(columnNameList.get(i)));
				mapTemp.put("columnDataType", parseColumnType(columnMap.get(columnNameList.get(i))));
				columnList.add(mapTemp);
			}

			result.put("result", "success");
			result.put("resultData", columnList);
		} catch (Exception e) {
			result.put("result", "fault");
		}

		return result;
	}

	// 自定义格式Parquet
	public static Map<Object, Object> parseParquetChar(String txtStr) {
		Map<Object, Object> result = new HashMap<>();

		// 字段相关信息，包含{字段名称，类型}
		List<Map<Object, Object>> columnList = new ArrayList<>();

		// 字段和数据类型
		Map<Object, Object> columnMap = new HashMap<>();

		if (null == txtStr || "".equals(txtStr) || "null".equals(txtStr)) {
			result.put("result", "fault");
			return result;
		}

		try {
			int index = 0;
			// The input is read as "name##type" pairs joined by "@@", e.g.
			// "id##int@@price##decimal(10,2)" gives id as Int (4) and price as Decimal (8). A pair
			// without "##" throws and yields "fault".
			for (int i = 0; i < txtStr.split("@@").length; i++) {

				String rowStr = txtStr.split("@@")[i];

				Map<Object, Object> mapTemp = new HashMap<>();
				mapTemp.put("columnName", rowStr.split("##")[0]);
				mapTemp.put("columnIndex", index++);

				String typeStr = rowStr.split("##")[1];

				String typeName = "String";
				// The checks run in order and later matches win, so a type name that holds several
				// keywords takes the last one that matches.
				if (typeStr.toUpperCase().contains("INT")) {
					typeName = "Int";
				}
				if (typeStr.toUpperCase().contains("FLOAT")) {
					typeName = "Float";
				}
				if (typeStr.toUpperCase().contains("DOUBLE")) {
					typeName = "Double";
				}
				if (typeStr.toUpperCase().contains("DECIMAL")) {
					typeName = "Decimal";
				}
				if (typeStr.toUpperCase().contains("NUMBER")) {
					typeName = "Number";
				}

				mapTemp.put("columnType", typeName);
				mapTemp.put("columnDataType", parseColumnType(mapTemp.get("columnType")));
				columnList.add(mapTemp);
			}

			result.put("result", "success");
			result.put("resultData", columnList);
		} catch (Exception e) {
			e.printStackTrace();
			result.put("result", "fault");
		}

		return result;
	}

	/**
	 * Returns 12 by default or for null, 4 when the name holds INT, and 8 when it holds FLOAT,
	 * DOUBLE, DECIMAL or NUMBER; e.g. "Int" gives 4, "Double" gives 8 and "String" gives 12.
	 */
	private static int parseColumnType(Object typeStr) {

		if (null == typeStr) {
			return 12;
		}

		int num = 12;
		if (typeStr.toString().toUpperCase().contains("INT")) {
			num = 4;
		}
		if (typeStr.toString().toUpperCase().contains("FLOAT")) {
			num = 8;
		}
		if (typeStr.toString().toUpperCase().contains("DOUBLE")) {
			num = 8;
		}
		if (typeStr.toString().toUpperCase().contains("DECIMAL")) {
			num = 8;
		}
		if (typeStr.toString().toUpperCase().contains("NUMBER")) {
			num = 8;
		}

		return num;
	}

	public static String getDataType(String obj, Object preDataType) {

		String dataType = "String";
		// The first pattern allows zero digits, so an empty value or a lone sign counts as Int.
		// The second pattern needs at least one digit after the point, so ".5" is Double but "1."
		// is String.
		if (Pattern.matches("^[-\\+]?[\\d]*$", obj)) {
			dataType = "Int";
		} else if (Pattern.matches("-?[0-9]*(\\.{1})[0-9]+", obj)) {
			dataType = "Double";
		}

		// The merge puts String above Double above Int: e.g. a previous Int with "3.5" gives
		// Double, and a previous Double with "abc" gives String.
		if (null != preDataType) {
			if ("String".equals(dataType) || "String".equals(preDataType)) {
				dataType = "String";
			} else if ("Double".equals(dataType) || "Double".equals(preDataType)) {
				dataType = "Double";
			} else {
				dataType = "Int";
			}
		}

		return dataType;
	}

}
