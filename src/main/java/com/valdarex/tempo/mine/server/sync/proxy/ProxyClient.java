package com.valdarex.tempo.mine.server.sync.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class ProxyClient {
	
	private static final Logger LOG = Logger.getLogger(ProxyClient.class);

	private String address;
	private int port;
	
	private Map<String,Object> form;

	private String clientId;
	
	private int timeout = 15000;

	public ProxyClient(String address , int port){
		this.address = address;
		this.port = port;
		form = new HashMap<String,Object>();
	}
	public ProxyClient(int port,String clientId){
		this("localhost",port);
		setClientId(clientId);
	}
	public ProxyClient(String port , String clientId){
		this("localhost",Integer.parseInt(port));
		setClientId(clientId);
	}

	public void addFormItem(String key , Object value){
		form.put(key, value);
	}

	public String send() {
		return send( JSONObject.fromObject(form).toString());
	}
	
	/****
	 * 发送二进制数据
	 */
	public byte[] send(byte[] reqBytes){
		Socket socket = null;
		try {
			socket = new Socket(address, port);
			socket.setKeepAlive(false);
			socket.setSoTimeout(timeout);
			
			BufferedInputStream bi = new BufferedInputStream(socket.getInputStream());
			BufferedOutputStream bo = new BufferedOutputStream(socket.getOutputStream());
		
			bo.write(reqBytes);
			bo.flush();

			byte[] bytes = new byte[1024 * 2014];
			int len = -1;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			while ((len = bi.read(bytes)) > 0) {
				os.write(bytes, 0, len);
			}
			
			return os.toByteArray();
			
		} catch (NumberFormatException | IOException e) {
			LOG.error("proxy request to " + address + ":" + port + " failed", e);
			return null;
		}finally{
			if(socket != null && socket.isConnected()){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private String send(String message) {
		
		
		try {
			byte[] reqBytes = ProxyProtocol.build( message);
			if(LOG.isDebugEnabled()){
				ProxyProtocol.printHexHeader(reqBytes);
			}
			
			byte[] allbytes = send(reqBytes);
			
			if(LOG.isDebugEnabled()){
				ProxyProtocol.printHexHeader(allbytes);
			}
			
			if(allbytes == null) return null;
			
			String content = new String(allbytes , "utf-8"); 
			
			return content;
			
		} catch (NumberFormatException | IOException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
}
