/*
 * Starts the Thrift server that exposes ExecutorServiceImpl and keeps this node's status visible
 * to the cluster through heartbeat threads. start saves the master address, builds the server,
 * launches the heartbeat and then blocks in serve until stop is called. Each heartbeat rebuilds
 * the shared msiToRegist record from host, pid, port, the busy flag and the process named in
 * Executor. In default mode the record is sent to the master; in ZooKeeper mode it is written
 * there. The static toStop flag, set by stop, ends both heartbeat loops.
 */
package com.valdarex.tempo.mine.server.thrift;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.server.executor.Executor;
import com.valdarex.tempo.mine.server.thrift.gen.ExecutorServer;
import com.valdarex.tempo.mine.server.thrift.gen.MineServerInfo;
import com.valdarex.tempo.mine.server.utils.MineServerUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingServerTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.zookeeper.KeeperException;

public class MineAsyncServer {
	
	private static Logger logger = Logger.getLogger(MineAsyncServer.class);
	
	/**
	 * Held statically so that stop can reach the server built by start; stop does nothing while it
	 * is still null.
	 */
	private static TServer server  = null;
	
	public static String mineServerMasterSaved = null;
	
	private static AtomicBoolean toStop = new AtomicBoolean(false);

	/**
	 * Replaced on every heartbeat by extractServerInfo before it is sent.
	 */
	public static MineServerInfo msiToRegist = null;

	
	static String host = MineServerUtils.getCurrentServerHost();
	
	/**
	 * aSync picks the server: true gives a TNonblockingServer on a nonblocking socket, false a
	 * TThreadPoolServer. Heartbeats start before serve, which blocks the caller until stop.
	 */
	public static void  start(final int thriftServerPort,String sparkMaster,String mineServerMaster,final int heartBeatInterval,boolean aSync) throws Exception{
		mineServerMasterSaved= mineServerMaster;
		try {
			ExecutorServer.Processor<ExecutorServiceImpl> processor = new ExecutorServer.Processor<ExecutorServiceImpl>(new ExecutorServiceImpl());
			
			if(aSync){
				TNonblockingServerTransport serverTransport = new TNonblockingServerSocket(thriftServerPort);
				server = new TNonblockingServer(
						new TNonblockingServer.Args(serverTransport).processor(processor));
			}else{
				TServerSocket serverTransport = new TServerSocket(thriftServerPort);
				server = new TThreadPoolServer(
						new TThreadPoolServer.Args(serverTransport).processor(processor));
			}
			logger.info("Start server on port " + thriftServerPort + " ...");
			/**
			 * 在Default模式下：
			 * 		当服务设置为worker时，默认向master注册自己
			 * 在ZooKeeper模式下：
			 * 		所有服务器都会将自己的信息记录在自己对应的节点上
			 */
			heartBeat(heartBeatInterval, thriftServerPort);
			
			server.serve();
		} catch (TTransportException e2) {
			logger.error(e2.getMessage());
			throw e2;
		}catch (MineException e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * In default mode only a node that is not master sends heartbeats. In any other controller
	 * mode the node first registers in ZooKeeper; if that fails the error is logged, no heartbeat
	 * thread starts, and the server still starts.
	 */
	private static void heartBeat(final int heartBeatInterval,
			final int thriftServerPort) throws MineException {
		if(Configuration.getClusterContollerType( )==Configuration.EClusterControllerType.DEFAULT){
			if(!Configuration.isMaster()){
				heartBeatDefault(heartBeatInterval,thriftServerPort);
			}
		}else{
			extractServerInfo(thriftServerPort);
			try {
				MineServerUtils.registCurrentServerToZookeeper(msiToRegist);
				heartBeatZK(heartBeatInterval,thriftServerPort);
			} catch (IOException e) {
				logger.error(e.getMessage(),e);;
			} catch (InterruptedException e) {
				logger.error(e.getMessage(),e);;
			} catch (KeeperException e) {
				logger.error(e.getMessage(),e);;
			}
		}
	}
	/**
	 * Each pass rewrites the record and then sleeps heartBeatInterval milliseconds. Every failure,
	 * an interrupted sleep included, is logged and the loop carries on, so only toStop ends it.
	 */
	public static void heartBeatZK(final int heartBeatInterval,final int thriftServerPort) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				while(!toStop.get()){
					extractServerInfo(thriftServerPort);
					try {
						MineServerUtils.writeServerInfoToZk(msiToRegist);
					} catch (MineException e1) {
						logger.error(e1.getMessage(),e1);
					} catch (IOException e) {
						logger.error(e.getMessage(),e);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(),e);
					} catch (KeeperException e) {
						logger.error(e.getMessage(),e);
					}
					try {
						Thread.sleep(heartBeatInterval);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(),e);
					}
				}
			}
		};
		Thread thread = new Thread(runner,"heart beat to zookeeper");
		// As a daemon thread it does not keep the JVM alive after the server stops.
		thread.setDaemon(true);
		thread.start();
	}
	/**
	 * 一直向mineServerMaster发送心跳信息
	 */
	public static void heartBeatDefault(final int heartBeatInterval,final int thriftServerPort) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				// Besides toStop, the loop also ends once this node becomes master, for example
				// when another node registers through registSlave.
				while(!toStop.get() && !Configuration.isMaster()){
					extractServerInfo(thriftServerPort);
					try {
						MineServerUtils.registCurrentServerToMaster(msiToRegist);
					} catch (MineException e1) {
						logger.error(e1.getMessage(),e1);
					} catch (IOException e) {
						logger.error(e.getMessage(),e);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(),e);
					} catch (KeeperException e) {
						logger.error(e.getMessage(),e);
					}
					try {
						Thread.sleep(heartBeatInterval);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(),e);
					}
				}
			}
		};
		Thread thread = new Thread(runner,"heart beat to default server");
		thread.setDaemon(true);
		thread.start();
	}
	
	public static void stop(){
		if(server != null){
			// Set before stopping the server so that the heartbeat loops exit at their next check,
			// after at most one sleep and one send.
			toStop.set(true);
			server.stop();
		}
	}
	
	/**
	 * Builds a new object on each call instead of updating the old one. lastContact is the current
	 * time in epoch milliseconds, and when Executor has no exe id or process name, None is sent.
	 */
	public static void extractServerInfo(int port){

		logger.info("current host: " + host);
		// get pid
		int pid = getCurProcessPid();
		
		msiToRegist = new MineServerInfo();
		msiToRegist.setHost(host);
		msiToRegist.setHostIsSet(true);
		msiToRegist.setPid(pid);
		msiToRegist.setPidIsSet(true);
		msiToRegist.setPort(port);
		msiToRegist.setPidIsSet(true);
		//busy status
		int isBusy = ExecutorServiceImpl.isBusy.get() ? 1 : 0;

        Calendar calendar = Calendar.getInstance();
		String runingAppExeId = null==Executor.currentProcessExId ? "None" : Executor.currentProcessExId;
		String currentProcessName = null==Executor.currentProcessName ? "None" : Executor.currentProcessName;
		msiToRegist.setIsBusy((byte) isBusy);
		msiToRegist.setIsBusyIsSet(true);
		msiToRegist.setLastContact(calendar.getTime().getTime());
		msiToRegist.setLastContactIsSet(true);
		msiToRegist.setRuningAppExeId(runingAppExeId);
		msiToRegist.setRuningAppExeIdIsSet(true);
		msiToRegist.setRuningAppName(currentProcessName);
		msiToRegist.setRuningAppNameIsSet(true);
		
	}
	
	/**
	 * Expects the runtime name in the form pid@host, as the HotSpot JVM reports it: 12345@node1
	 * gives 12345. Any other format makes parseInt throw NumberFormatException.
	 */
	public static int getCurProcessPid(){
		String manageName=ManagementFactory.getRuntimeMXBean().getName();
		logger.debug(manageName );
		String pid=manageName.split("@")[0];
		return Integer.parseInt(pid);
	}
}
