/*
 * Manual run: sends a fixed sample XML to a server on localhost port 10000 and prints the reply
 * and the elapsed seconds. It then sends a kill with an empty id to localhost port 10066 and
 * prints any failure.
 */
package com.valdarex.tempo.mine.server.client.thrift;

import com.valdarex.tempo.mine.server.client.thrift.client.ServerClient;

import java.io.IOException;

import org.apache.thrift.TException;

public class SyncServeClient {

	public static void main(String[] args) throws IOException, InterruptedException, TException {
		long start = System.currentTimeMillis();
		ServerClient client = new ServerClient("localhost", 10000);
		// Unlike MineClient.build, this XML has no requestId attribute and no CDATA wrapper.
		String xml="<process exMode='SYNC' type='output'><metadata name='同步输入'>[{\"sepallength\": '1', \"sepalwidth\": 12, \"petallength\": 13, \"petalwidth\": 14, \"class\": \"AA\"}]</metadata></process>";
		String rV = client.execute(xml);
		System.out.println(rV);

		long end = System.currentTimeMillis();
		// Milliseconds divided by 1000.0, so 1500 ms prints 1.5.
		System.out.println((end - start) / 1000.0);
		
		try {
			ServerClient sc = new ServerClient("localhost", 10066);

			sc.kill("");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
