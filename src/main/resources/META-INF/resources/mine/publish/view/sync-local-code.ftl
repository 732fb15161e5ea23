<#-- LocalClientTest.java of the downloaded resources of an online service (FlowSyncServeServiceImpl.zipFlowXmlAndModel,
     through CodeMaker): the flow run in this JVM by the engine's direct client (sync.Client). Model: service,
     name, columns. -->
import com.valdarex.tempo.mine.operator.datameta.SyncData;
import com.valdarex.tempo.mine.server.sync.Client;
import com.valdarex.tempo.mine.server.thrift.ExecuteResultBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the flow of the service "${(service.name)!}" in this JVM. The first argument is the folder that holds the
 * unpacked resources as ${(service.id)!}/ (flow.xml and models/).
 */
public class LocalClientTest {

	public static void main(String[] args) {
		Client client = new Client(args.length > 0 ? args[0] : ".");
		client.init();

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Map<String, Object> row = new HashMap<String, Object>();
<#list columns as c>
		row.put("${c.name}", null); // ${c.label!c.name}: ${c.type!}
</#list>
		rows.add(row);

		ExecuteResultBean<SyncData> result = client.run("${(service.id)!}", (List) rows);
		System.out.println(result.getStatus() + " " + (result.getError() == null ? "" : result.getError()));
		if (result.getResult() != null) {
			for (SyncData output : result.getResult()) {
				System.out.println(output.getName() + ": " + output.getRows());
			}
		}
	}
}
