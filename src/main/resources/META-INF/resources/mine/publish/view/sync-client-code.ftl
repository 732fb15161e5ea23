<#-- ClientTest.java of an online service (MineSyncServeController.clientCode, through CodeMaker): one row of the
     service's columns sent with the client SDK (MineClient). Model: service, name, columns, token. -->
<#function clientType type><#local t = (type!"STRING")?upper_case><#return ["STRING","DOUBLE","DECIMAL","FLOAT","LONG","INT","DATETIME","TIMESTAMP"]?seq_contains(t)?string(t, "STRING")></#function>
import com.valdarex.tempo.mine.server.client.Column;
import com.valdarex.tempo.mine.server.client.DataType;
import com.valdarex.tempo.mine.server.client.Dataset;
import com.valdarex.tempo.mine.server.client.MineClient;
import com.valdarex.tempo.mine.server.client.Row;
import com.valdarex.tempo.mine.server.client.thrift.ExecuteResultBean;

/**
 * Calls the online service "${(service.name)!}" with one row of data.
 */
public class ClientTest {

	public static void main(String[] args) {
		MineClient client = new MineClient("${(service.serviceHost)!"127.0.0.1"}", ${(service.servicePort)!"0"});
		client.setClientCode("${(token.clientCode)!}");
		client.setSkCode("${(token.skCode)!}");

		Dataset dataset = new Dataset("${name!}");
<#list columns as c>
		dataset.AddColumn(new Column("${c.name}", DataType.${clientType(c.type)}));
</#list>
		Row row = new Row();
<#list columns as c>
		row.put("${c.name}", null); // ${c.label!c.name}
</#list>
		dataset.addRow(row);
		client.addDataset(dataset);

		ExecuteResultBean<Dataset> result = client.post();
		System.out.println(result.getStatus() + " " + (result.getError() == null ? "" : result.getError()));
		if (result.getResult() != null) {
			for (Dataset output : result.getResult()) {
				System.out.println(output.toJson());
			}
		}
	}
}
