/*
 * Runs one call to the flow publish web service through a dynamic invoker built from its WSDL
 * location, and prints a single output value; any failure only prints the stack trace.
 */
package com.valdarex.tempo.designer.mine.publish.invoke;

import com.valdarex.tempo.foundation.security.caller.DynamicWsInvoker;

import java.util.Map;
import java.util.Vector;

public class ServiceTest {

	public static void main(String[] args) {
		try {
			String location = "http://localhost:8088/tempo/ws/flowPublishWebService?wsdl";
			DynamicWsInvoker invoker = new DynamicWsInvoker(location);
			Vector<String> parameterValues = new Vector<String>();
			parameterValues.add("3f28829a5bf62ee5015bf62fadcb0000");
			parameterValues.add("");
			// The two values go in list order as the parameters of the execute operation on the
			// named service and port, and the outputs come back as a map.
			Map outputs = invoker.invoke("flowPublishWebService", "flowPublishWebServicePort", "execute",parameterValues);
			System.out.println(outputs.get("executeResponse>return"));
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

}
