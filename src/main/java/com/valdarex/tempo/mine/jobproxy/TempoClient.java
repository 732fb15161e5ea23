/*
 * Static helpers that send an algorithm XML model to an algorithm server through a Thrift
 * ServerClient and return the server's result string. The client is either chosen from master node
 * ids by MineServerUtils using a selection strategy, or passed in by the caller; kill forwards an
 * execution id to a given client.
 */
package com.valdarex.tempo.mine.jobproxy;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.server.thrift.client.ServerClient;
import com.valdarex.tempo.mine.server.utils.MineServerUtils;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.zookeeper.KeeperException;

public class TempoClient {
	private static Logger logger = Logger.getLogger(TempoClient.class);
	
	/**
	 * 根据默认的策略，选择合适的算法服务执行算法
	 * @param xml 算法Xml
	 * @param masters master层的服务ID
	 * @return 执行结果
	 */
	public static String execute(String xml,String[] masters) throws MineException, TException, IOException, InterruptedException{
		
		// Uses the DEFAULT selection strategy; ZooKeeper failures during selection are rewrapped
		// as MineException, so callers of this overload never see KeeperException.
		Configuration.EClusterControllerType ct = Configuration.EClusterControllerType.DEFAULT;
		
		try {
			return execute(xml, ct, masters);
		} catch (KeeperException e) {
			throw new MineException("zookeeper error:" + e.getMessage());
		}
	}
	/**
	 * 
	 * @param xml Xml算法模型
	 * @param ct 选择算法服务的策略
	 * @param masters master节点
	 */
	public static String execute(String xml, Configuration.EClusterControllerType ct, String[] masters) throws MineException, TException, IOException, InterruptedException, KeeperException{
		// A null client means no server suited the strategy; the master ids are printed in the
		// error to show where it searched.
		ServerClient client = MineServerUtils.getSuitableServerFromMasters(ct, masters);
		if(client == null){
			throw new MineException("No suitable server in：" + Arrays.toString(masters));
		}
		logger.info(client.toString());
		String result = client.execute(xml);
		
		return result;
	}
	/**
	 * With a caller-supplied client no selection happens, so no ZooKeeper exception can arise
	 * here.
	 */
	public static String execute(String xml, ServerClient client) throws MineException, TException{
		
		if(client == null){
			throw new MineException("No suitable server!");
		}
		logger.info(client.toString());
		String result = client.execute(xml);
		
		return result;
	}
	
	
	/**
	 * May return null when no server suits; unlike execute it does not check, so callers must test
	 * the result before using it.
	 */
	public static ServerClient getSuitableServerClient(Configuration.EClusterControllerType ct, String[] masters) throws MineException, IOException, InterruptedException, KeeperException{
		
		ServerClient client = MineServerUtils.getSuitableServerFromMasters(ct, masters);

		return client;
	}
	
	/**
	 * A null client raises IllegalArgumentException here, not MineException as the execute
	 * overloads do.
	 */
	public static String kill(String exeId, ServerClient client) throws  TException, MineException{
		if(client == null){
			throw new IllegalArgumentException("client is null!");
		}
		logger.info(client.toString());
		return client.kill(exeId);
	}
	
}
