/*
 * Wraps blocking Thrift calls to one ExecutorServer at a fixed host and port. Each public
 * operation opens a fresh TSocket with the binary protocol through createClient. It then makes one
 * synchronous call on syncClient and calls close, which drops the connection and nulls the
 * connection fields, so nothing stays open between calls. Connection failures are logged. The
 * status and listing methods turn failures into false, null or ERROR, while execute and kill
 * throw.
 */
package com.valdarex.tempo.mine.server.thrift.client;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.server.thrift.gen.ExecutorServer;
import com.valdarex.tempo.mine.server.thrift.gen.MineServerInfo;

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
	/**
	 * Calls on one instance must not overlap, because each call replaces these fields and close
	 * nulls them at the end.
	 */
	TAsyncClientManager clientManager = null;
	TTransport transport = null;
	ExecutorServer.AsyncClient aSyncClient = null;
	ExecutorServer.Client syncClient = null;
	TProtocolFactory protocol = null;
	private String serverHost = null;
	private int serverPort = -1;
	/**
	 * Returned by getServiceStatus when no connection can be made or the call fails.
	 */
	public static final String ERROR = "ERROR";

	@Override
	public String toString() {
		return "ServerClient [clientManager=" + clientManager + ", transport="
				+ transport + ", aSyncClient=" + aSyncClient + ", syncClient="
				+ syncClient + ", protocol=" + protocol + ", serverHost="
				+ serverHost + ", serverPort=" + serverPort + "]";
	}

	public ServerClient(String serverHost, int serverPort) {
		this.serverHost = serverHost;
		this.serverPort = serverPort;
	}

	/**
	 * Opens a new socket on each call; on a TException the connection is closed again and false is
	 * returned, so callers use syncClient only after true.
	 */
	private boolean createClient(String serverHost, int serverPort) {
		transport = new TSocket(serverHost, serverPort);
		try {
			transport.open();
			TProtocol protocol = new TBinaryProtocol(transport);
			syncClient = new ExecutorServer.Client(protocol);
			return true;
		} catch (TException e) {
			logger.error("TEMPO-MINE: " + e.getMessage() + ";" + serverHost
					+ ":" + serverPort, e);
			close();
		}
		return false;
	}

	public boolean registToMaster(MineServerInfo msi) {
		return registToDefaultMaster(msi);
	}

	/**
	 * A TException from registSlave is logged and yields false; the server's reply string is only
	 * logged.
	 */
	private boolean registToDefaultMaster(MineServerInfo msi) {
		boolean rV = false;
		if (this.createClient(serverHost, serverPort)) {
			try {
				String result = syncClient.registSlave(msi);
				logger.info(result);
				rV = true;
			} catch (TException e) {
				logger.error("TEMPO-MINE:" + e.getMessage(), e);
			}
		}
		this.close();
		return rV;
	}

	/**
	 * Returns null, not an empty list, when the connection or the call fails, so callers must
	 * check for null.
	 */
	public List<MineServerInfo> listSlaves() {
		List<MineServerInfo> slaves = null;
		if (this.createClient(serverHost, serverPort)) {
			try {
				slaves = syncClient.listSlaves();
			} catch (TException e) {
				logger.error("TEMPO-MINE: Error when listing slaves:" + "\""
						+ serverHost + ":" + serverPort + "\"" + e.getMessage());
			}
		}
		this.close();
		return slaves;
	}

	/**
	 * True only when getStatus returns exactly OK; a null reply throws inside the try and, like
	 * any other exception, is logged and gives false.
	 */
	public boolean isOk() {
		boolean rV = false;
		try {
			if (this.createClient(serverHost, serverPort)) {
				String resStr = syncClient.getStatus("dummy");
				rV = resStr.equals("OK");
			}
		} catch (Exception e) {
			logger.error("TEMPO-MINE: Error when checking server:" + "\""
					+ serverHost + ":" + serverPort + "\"" + e.getMessage(), e);
		}
		this.close();
		return rV;
	}

	/**
	 * Unlike isOk, passes the server's status text through unchanged.
	 */
	public String getServiceStatus() {
		String status = null;
		try {
			if (this.createClient(serverHost, serverPort)) {
				status = syncClient.getStatus("dummy");
			} else {
				status = ERROR;
			}
		} catch (Exception e) {
			status = ERROR;
			logger.error("TEMPO-MINE: Error when checking server:" + "\""
					+ serverHost + ":" + serverPort + "\"" + e.getMessage(), e);
		}
		this.close();
		return status;
	}

	/**
	 * The server's reply or its exceptions go to the caller, and the finally block closes the
	 * connection on both paths; a failed connect ends in a MineException.
	 */
	public String execute(String xml) throws TException, MineException {
		if (this.createClient(serverHost, serverPort)) {
			try {
				return syncClient.execute(xml);
			} finally {
				this.close();
			}
		}
		this.close();
		throw new MineException("Can not create client with " + "\""
				+ serverHost + ":" + serverPort + "\"");
	}

	public String kill(String exeId) throws TException, MineException {
		if (this.createClient(serverHost, serverPort)) {
			try {
				return syncClient.killJob(exeId);
			} finally {
				this.close();
			}
		}
		this.close();
		throw new MineException("TEMPO-MINE: Can not create client with "
				+ "\"" + serverHost + ":" + serverPort + "\"");
	}

	private void close() {
		if (transport != null) {
			transport.close();
		}
		if (clientManager != null) {
			clientManager.stop();
		}
		transport = null;
		clientManager = null;
		aSyncClient = null;
		syncClient = null;
		protocol = null;
	}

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
