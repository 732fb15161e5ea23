package com.valdarex.tempo.mine.server.sync.proxy;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayOutputStream;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class TransProxyHandler extends ChannelInboundHandlerAdapter {

	private static Logger LOG = Logger.getLogger(TransProxyHandler.class);

	private static String remoteIp;
	private static String remotePort;

	protected TransProxyHandler() {
	}

	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			ByteBuf buf = (ByteBuf) msg;
			while (buf.isReadable()) {
				out.write(buf.readByte());
			}
			
			byte[] reqBytes = out.toByteArray();
			if(LOG.isDebugEnabled()){
				ProxyProtocol.printHexHeader(reqBytes);
			}
			
			String message = ProxyProtocol.parse(reqBytes);

			byte[] bytes = null;
			
			if(message != null){
				bytes = processWithCommand(message);
			}else{
				bytes = processWithRemote(reqBytes);
			}
			
			if(bytes != null && bytes.length > 0){
				ByteBuf rs = ctx.alloc().buffer(bytes.length);
				rs.writeBytes(bytes);
				ctx.writeAndFlush(rs);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();;
		} finally {
			ReferenceCountUtil.release(msg);
			ctx.close();
		}
	}
	
	/****
	 * 远程转发
	 */
	private byte[] processWithRemote(byte[] reqBytes) {
		if( remoteIp !=null && remotePort != null ){
			try {
				ProxyClient client = new ProxyClient(remoteIp,Integer.parseInt(remotePort));
				client.setTimeout( 30000);
				return client.send( reqBytes);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/***
	 * 远程控制
	 */
	private byte[] processWithCommand(String message) {
		JSONObject json = JSONObject.fromObject(message);

		if (json.containsKey("ip")) {
			remoteIp = json.getString("ip");
		}
		if (json.containsKey("port")) {
			remotePort = json.getString("port");
		}
		if (json.containsKey("cmd")) {
			String cmd = json.getString("cmd");
			System.out.println("Remote CMD: " + cmd);
		}

		return "ok".getBytes();
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

		ctx.close();
	}

}
