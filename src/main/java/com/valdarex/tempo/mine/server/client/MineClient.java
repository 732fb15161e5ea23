/*
 * Collects datasets, serializes them into an XML process request sent through ServerClient, and
 * turns the JSON reply into an ExecuteResultBean of datasets. Callers set clientCode and skCode,
 * add at least one dataset, then call post. post runs check, creates the client, calls build for
 * validation and the XML, and parses the reply. Any exception inside post's try is caught and
 * reported as a FAILED bean, with a code from matchErrorCode, instead of being thrown.
 */
package com.valdarex.tempo.mine.server.client;

import com.valdarex.tempo.mine.server.client.thrift.ExecuteResultBean;
import com.valdarex.tempo.mine.server.client.thrift.client.ServerClient;
import com.valdarex.tempo.mine.server.client.thrift.exception.ClientException;
import com.valdarex.tempo.mine.server.client.thrift.exception.IllegalArguementException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MineClient {
	private static Logger LOG = Logger.getLogger(MineClient.class);

	private String host = null;
	private int port = -1;

	private List<Dataset> list = null;

	private String skCode;
	private String clientCode;

	public String getSkCode() {
		return skCode;
	}

	public void setSkCode(String skCode) {
		this.skCode = skCode;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public MineClient(String host, int port) {
		super();
		this.host = host;
		this.port = port;
		// Accepts 1024 through 65535 inclusive: 10000 passes, while 80 or 70000 throws.
		if (!(1024 <= this.port && this.port <= 65535)) {
			throw new RuntimeException("端口号不符合配置: " + this.port);
		}
		list = new ArrayList<Dataset>();
	}

	/**
	 * Names must be unique among added datasets, and a dataset must already hold rows when added.
	 * Both checks use the state at call time, so rows cleared later are caught only by build.
	 */
	public void addDataset(Dataset dataset) {
		for (Dataset d : list) {
			if (d.getName().equals(dataset.getName())) {
				throw new RuntimeException("数据集已存在");
			}
		}
		if(dataset.getRows().size()==0){
			throw new RuntimeException("数据为空");
		}
		list.add(dataset);

	}

	private void check() {
		if (list.size() == 0) {
			throw new RuntimeException("数据为空");
		}

	}

	public ExecuteResultBean<Dataset> post() {
		// check() runs outside the try, so an empty dataset list throws to the caller instead of
		// producing a FAILED bean.
		check();

		ExecuteResultBean<Dataset> bean = new ExecuteResultBean<Dataset>();
		try {
			// The constructor only stores host and port; the socket opens inside execute.
			ServerClient client = new ServerClient(host, port);
			LOG.info(String.format("Post data at %s:%s.", host, port));
			String xml = build();
			LOG.debug("Post xml: " + xml);
			String rV = client.execute(xml);
			LOG.debug("Get data from remote: " + rV);
			JsonConfig config = new JsonConfig();
			config.setIgnoreDefaultExcludes(false);
			JSONObject result = JSONObject.fromObject(rV, config);

			// A missing or non-FINISHED status goes to the else branch, which expects "error" and
			// "code" keys. If either is absent, json-lib throws and the catch below reports FAILED
			// with code 201.
			if (result.containsKey("status") && "FINISHED".equals(result.getString("status"))) {
				bean.setStatus("FINISHED");
				JSONArray sets = result.getJSONArray("result");
				for (int i = 0; i < sets.size(); i++) {
					JSONObject set = sets.getJSONObject(i);
					Dataset dataset = new Dataset(set.getString("name"));

					// Rows are added before any columns exist, so with checking on, every key
					// would be rejected.
					dataset.setCheckColumn(false);

					JSONArray rows = set.getJSONArray("rows");
					for (int p = 0; p < rows.size(); p++) {
						JSONObject row = rows.getJSONObject(p);
						Row mrow = new Row();
						for (Object key : row.keySet()) {
							mrow.put(key.toString(), row.get(key));
						}
						dataset.addRow(mrow);

					}
					// "count" is required; if it is absent, an exception is thrown and the whole
					// result becomes FAILED.
					long count = set.getLong("count");
					dataset.setCount(count);
					
					// Columns are optional here and carry only names.
					if (set.containsKey("columns")) {

						JSONArray cols = set.getJSONArray("columns");
						for (int x = 0; x < cols.size(); x++) {
							String name = cols.getString(x);
							dataset.AddColumn(new Column(name, null));
						}
					}

					bean.addResult(dataset);
				}
			} else {
				bean.setError(result.getString("error"));
				bean.setStatus("FAILED");
				bean.setCode(result.getInt("code"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bean.setError(e.getClass().getName() + ": " + e.getMessage());
			bean.setStatus("FAILED");
			int code = matchErrorCode(e);
			bean.setCode(code);
		}

		return bean;

	}

	/**
	 * Compares exact classes, so a subclass of ClientException or IllegalArguementException falls
	 * through to 201. A TException from a failed connection also maps to 201.
	 */
	private int matchErrorCode(Exception e) {
		if (e.getClass() == ClientException.class) {
			return ErrCode.SYNC_203;
		} else if (e.getClass() == IllegalArguementException.class) {
			return ErrCode.SYNC_204;
		} else {
			return ErrCode.SYNC_201;
		}

	}

	/**
	 * Validates in this order: each dataset is non-null, named, and has columns and rows; then
	 * clientCode and skCode are not blank; then there are at most 1000 datasets. Every failure is
	 * an unchecked IllegalArguementException, which post maps to 204.
	 */
	private String build() {

		for (Dataset dataset : list) {
			if (dataset == null) {
				throw new IllegalArguementException("数据集为空");
			}
			if (dataset.getName() == null) {
				throw new IllegalArguementException("数据集名称为空");
			}
			if (dataset.getColumns().size() == 0) {
				throw new IllegalArguementException("数据集列为空");
			}
			if (dataset.getRows().size() == 0) {
				throw new IllegalArguementException("数据集数据为空");
			}

		}
		if (StringUtils.isBlank(clientCode)) {
			throw new IllegalArguementException("客户端标识为空");
		}

		if (StringUtils.isBlank(skCode)) {
			throw new IllegalArguementException("调用码为空");
		}

		if (list.size() > 1000) {
			throw new IllegalArguementException("数据集超过1000条");
		}

		// Produces <process exMode="SYNC" type="output" requestId="..."> with one metadata child
		// per dataset, named after it and holding its rows as JSON in CDATA.
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("process");
		root.addAttribute("exMode", "SYNC");
		root.addAttribute("type", "output");
		try {
			// requestId is the Base64 of UTF-8 "clientCode#skCode"; for "c1" and "k9" the input is
			// "c1#k9" and the result is "YzEjazk=".
			String requestId = Base64.encodeBase64String((clientCode + "#" + skCode).getBytes("utf-8"));
			root.addAttribute("requestId", requestId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RuntimeException("字符集不支持，认证标识初始化失败");
		}

		for (Dataset d : list) {
			Element metadata = root.addElement("metadata");
			metadata.addAttribute("name", d.getName());
			metadata.addCDATA(d.toJson());
		}
		return doc.asXML();
	}

}
