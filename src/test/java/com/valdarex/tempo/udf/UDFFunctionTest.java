package com.valdarex.tempo.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

import org.junit.Test;

/**
 * The user-defined functions of a chart's measures, called as FunctionInvoke calls them: the running sum of a data
 * frame's column (by the category, the id matched whatever its case), and an unknown function refused.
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
