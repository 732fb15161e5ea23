/*
 * Wraps a Thrift ExecutorServer client over a plain TSocket and TBinaryProtocol. Each public
 * operation opens a fresh connection with createClient, makes one synchronous call and tears
 * everything down with close, so no connection outlives a call. Between those two steps the
 * connection objects sit in instance fields, so overlapping calls on one instance would share
 * them. On failure, registToMaster, listSlaves and getServiceStatus log and return a fallback,
 * while execute, kill and isOk let exceptions reach the caller.
 */
package com.valdarex.tempo.mine.server.client.thrift.client;

import com.valdarex.tempo.mine.server.client.thrift.exception.ClientException;
import com.valdarex.tempo.mine.server.client.thrift.gen.ExecutorServer;
import com.valdarex.tempo.mine.server.client.thrift.gen.MineServerInfo;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class ServerClient {
	private static Logger logger = Logger.getLogger(ServerClient.class);
	public static final String STATUS_BUSY = "BUSY";
	public static final String STATUS_OK = "OK";

	TAsyncClientManager clientManager = null;
	TTransport transport = null;
	ExecutorServer.AsyncClient aSyncClient = null;
	ExecutorServer.Client syncClient = null;
	TProtocolFactory protocol = null;

	private String serverHost = null;
	private int serverPort = -1;

	@Override
	public String toString() {
		return "ServerClient [clientManager=" + clientManager + ", transport=" + transport + ", aSyncClient=" + aSyncClient + ", syncClient=" + syncClient + ", protocol="
				+ protocol + ", serverHost=" + serverHost + ", serverPort=" + serverPort + "]";
	}

	/**
	 * 初始化
	 * 
	 * @param serverHost
	 *            主机名
	 * @param serverPort
	 *            端口号
	 */
	public ServerClient(String serverHost, int serverPort) {
		// Only stores the address; nothing connects until an operation runs.
		this.serverHost = serverHost;
		this.serverPort = serverPort;
	}

	/**
	 * 生成连接客户端
	 * 
	 * @throws TException
	 *             抛出异常
	 */
	private boolean createClient(String serverHost, int serverPort) throws TException {
		// Either returns true or, after close() clears the half-built state, rethrows the
		// TException from open.
		transport = new TSocket(serverHost, serverPort);
		try {
			transport.open();
			TProtocol protocol = new TBinaryProtocol(transport);
			syncClient = new ExecutorServer.Client(protocol);

			return true;
		} catch (TException e) {
			close();
			throw e;
		}

	}

	public boolean registToMaster(MineServerInfo msi) {
		boolean registToDefaultMaster = registToDefaultMaster(msi);
		return registToDefaultMaster;

	}

	/**
	 * Returns true once registSlave answers, whatever string it returns, and false on a
	 * TException, which is logged.
	 */
	private boolean registToDefaultMaster(MineServerInfo msi) {

		boolean rV = false;
		try {
			createClient(serverHost, serverPort);
			String result = syncClient.registSlave(msi);
			logger.info(result);
			rV = true;
		} catch (TException e) {
			logger.error("TEMPO-MINE:"+e.getMessage(), e);
		}
		close();
		return rV;
	}

	public List<MineServerInfo> listSlaves() {
		List<MineServerInfo> slaves = null;
		try {
			createClient(serverHost, serverPort);
			// Returns null, not an empty list, when the call fails with a TException.
			slaves = syncClient.listSlaves();
		} catch (TException e) {
			logger.error("TEMPO-MINE: Error when listing slaves:\"" + serverHost + ":" + serverPort + "\""+e.getMessage());
		}
		close();
		return slaves;
	}

	/**
	 * 查看状况
	 * 
	 * @return 是否可用
	 * @throws Exception
	 *             抛出异常
	 */
	public boolean isOk() throws Exception {
		boolean rV = false;
		try {
			if (createClient(serverHost, serverPort)) {
				String resStr = syncClient.getStatus("dummy");
				// Only the exact string "OK" counts as available; "BUSY" or any other status gives
				// false. The finally closes the connection before any exception propagates.
				rV = resStr.equals(STATUS_OK);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			close();
		}

		return rV;
	}

	public static final String ERROR = "ERROR";

	/**
	 * Returns the server's status string, or ERROR after logging any exception.
	 */
	public String getServiceStatus() {
		String status = null;
		try {
			if (createClient(serverHost, serverPort)) {
				status = syncClient.getStatus("dummy");
			} else {
				status = ERROR;
			}
		} catch (Exception e) {
			status = ERROR;
			logger.error("TEMPO-MINE: Error when checking server:\"" + serverHost + ":" + serverPort + "\""+e.getMessage(), e);
		}
		close();
		return status;
	}

	/**
	 * 执行
	 * 
	 * @param xml
	 *            xml文件
	 * @return 返回执行结果
	 * @throws ClientException
	 *             抛出异常
	 */
	public String execute(String xml) throws TException, ClientException {
		// A connection failure surfaces as a TException from createClient. The finally closes the
		// socket whether the remote call returns or throws.
		if (createClient(serverHost, serverPort)) {
			try {
				return syncClient.execute(xml);
			} finally {
				close();
			}
		}
		close();
		throw new ClientException("Can not create client with \"" + serverHost + ":" + serverPort + "\"");
	}

	/**
	 * kill job
	 * @param exeId 任务标识
	 * @return 服务端返回结果
	 * @throws TException 由Thrift抛出异常
	 * @throws ClientException 客户端异常
	 */
	public String kill(String exeId) throws TException, ClientException {
		// Follows the same connect, call and close sequence as execute, calling killJob instead.
		if (createClient(serverHost, serverPort)) {
			try {
				return syncClient.killJob(exeId);
			} finally {
				close();
			}
		}
		close();
		throw new ClientException("TEMPO-MINE: Can not create client with \"" + serverHost + ":" + serverPort + "\"");
	}

	/**
	 * 关闭
	 */
	private void close() {
		// Nulls every connection field, so the next createClient starts clean and these getters
		// return null between completed operations.
		if (transport != null)
			transport.close();
		if (clientManager != null)
			clientManager.stop();

		transport = null;
		clientManager = null;
		aSyncClient = null;
		syncClient = null;
		protocol = null;
	}

	/**
	 * Returns whatever the current connection holds, and null once close has run.
	 */
	public TAsyncClientManager getClientManager() {
		return clientManager;
	}

	public TTransport getTransport() {
		return transport;
	}

	public ExecutorServer.AsyncClient getAsyncClient() {
		return aSyncClient;
	}

	public TProtocolFactory getProtocol() {
		return protocol;
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}

}
