package com.valdarex.tempo.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdarex.tempo.imps.IGridResult;
import com.valdarex.tempo.udf.context.impl.UDFContext;
import com.valdarex.tempo.udf.context.impl.UDFDataResultContext;
import com.valdarex.tempo.udf.context.model.UDFSceneColumn;
import com.valdarex.tempo.udf.exception.UDFException;
import com.valdarex.tempo.udf.function.FunctionInvoke;
import com.valdarex.tempo.udf.model.UDFExpr;
import com.valdarex.tempo.udf.model.UDFParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The user-defined functions of a chart's measures, called as FunctionInvoke calls them: the running sum of a data
 * frame's column (by the category, the id matched whatever its case), and an unknown function refused; the ratio
 * among the groups of a grid's rows, by both dimensions' values; with two dimensions, the group modes split the rows
 * as with one: inner across the groups of a category, among along the categories of a group.
 */
public class UDFFunctionTest {

	@Test
	public void theRunningSumReplacesItsColumnAndAnUnknownFunctionIsRefused() throws Exception {
		LinkedHashMap<String, List> frame = new LinkedHashMap<String, List>();
		frame.put("c_area", new ArrayList<Object>(Arrays.asList("east", "north", "south")));
		frame.put("c_amt", new ArrayList<Object>(Arrays.asList(1, "4.5", 10)));
		UDFSceneColumn area = new UDFSceneColumn();
		area.setAliasName("c_area");
		area.setAreaType("dimension");
		area.setAreaCode("dimension");
		UDFContext context = new UDFContext(new UDFDataResultContext(frame), Collections.singletonList(area));

		Object result = FunctionInvoke.excute(context, expr("udf_acc_sum", "c_amt_acc", "c_amt", "GROUP_INNER"));
		assertEquals("[c_area, c_amt_acc]", ((LinkedHashMap<?, ?>) result).keySet().toString());
		assertEquals(Arrays.asList(1.0, 5.5, 15.5), frame.get("c_amt_acc"));

		try {
			FunctionInvoke.excute(context, expr("UDF_NONE", "x", "c_amt_acc", "CATEGORY"));
			fail();
		} catch (UDFException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("自定义函数处理错误"));
		}
	}

	@Test
	public void theGroupInnerRatioTakesEachPairOfDimensionValuesApart() throws Exception {
		assertEquals(Arrays.asList(0.25, 0.75, 1.0, 1.0), twoDimensions(expr("udf_ratio", "r", "amt", "GROUP_INNER"),
				new Object[][] { { "", "", "x", 1 }, { "", "", "y", 3 }, { "a", "bc", "x", 2 }, { "ab", "c", "x", 6 } }));
	}

	@Test
	public void withTwoDimensionsTheGroupModesSplitTheRowsAsWithOne() throws Exception {
		assertEquals(Arrays.asList(1.0 / 3, 2.0 / 3, 0.6, 0.4), twoDimensions(expr("udf_ratio", "r", "amt", "GROUP_INNER")));
		assertEquals(Arrays.asList(1.0, 3.0, 3.0, 5.0), twoDimensions(expr("udf_acc_sum", "r", "amt", "GROUP_INNER")));
		assertEquals(Arrays.asList(0.25, 0.75, 0.5, 0.5), twoDimensions(expr("udf_ratio", "r", "amt", "GROUP_AMONG")));
	}

	/** the results of a function on the rows p/x/A 1, p/y/A 3, p/x/B 2, p/y/B 2 of dimensions d1, d2 and legend g */
	private static List<Object> twoDimensions(UDFExpr expr) throws Exception {
		return twoDimensions(expr, new Object[][] { { "p", "x", "A", 1 }, { "p", "y", "A", 3 }, { "p", "x", "B", 2 }, { "p", "y", "B", 2 } });
	}

	/** the results of a function on rows of dimensions d1, d2, legend g and measure amt */
	private static List<Object> twoDimensions(UDFExpr expr, Object[][] rows) throws Exception {
		Grid grid = new Grid();
		for (Object[] r : rows) {
			TreeMap<String, Object> row = new TreeMap<String, Object>();
			row.put("d1", r[0]);
			row.put("d2", r[1]);
			row.put("g", r[2]);
			row.put("amt", r[3]);
			grid.add(row);
		}
		FunctionInvoke.excute(new UDFContext(new UDFDataResultContext(grid),
				Arrays.asList(column("d1", "dimension"), column("d2", "dimension"), column("g", "legend"))), expr);
		List<Object> results = new ArrayList<Object>();
		for (TreeMap<String, Object> row : grid) {
			results.add(row.get("r"));
		}
		return results;
	}

	private static UDFSceneColumn column(String alias, String areaType) {
		UDFSceneColumn c = new UDFSceneColumn();
		c.setAliasName(alias);
		c.setAreaType(areaType);
		c.setAreaCode(areaType);
		return c;
	}

	/** rows of a chart's data grid, with their header */
	@SuppressWarnings("serial")
	private static class Grid extends ArrayList<TreeMap<String, Object>> implements IGridResult {
		private String[] columnNames = { "d1", "d2", "g", "amt" };

		public String[] getColumnNames() {
			return columnNames;
		}

		public void setColumnNames(String[] columnNames) {
			this.columnNames = columnNames;
		}
	}

	private static UDFExpr expr(String id, String name, Object... values) {
		List<UDFParam> params = new ArrayList<UDFParam>();
		for (Object value : values) {
			UDFParam p = new UDFParam();
			p.setValue(value);
			params.add(p);
		}
		UDFExpr expr = new UDFExpr();
		expr.setId(id);
		expr.setName(name);
		expr.setParams(params);
		return expr;
	}
}
