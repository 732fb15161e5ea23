package com.valdarex.tempo.mine.server.sync.proxy;

import com.valdarex.tempo.mine.server.sync.event.EventBus;
import com.valdarex.tempo.mine.server.sync.event.ShutDownHook;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.apache.log4j.Logger;

public class LocalYarnBridgeProxy implements Runnable {

	private static final Logger LOG = Logger.getLogger(LocalYarnBridgeProxy.class);
	
	private static final EventBus eventbus = new EventBus();
	
	/***
	 * 启动事件
	 */
	public static void start(){
		System.out.println("Start Proxy Now");
		LOG.info("Init Proxy for Yarn Service");
		
		String port = System.getProperty("tempo.sync.port");
		if(port != null){
			Thread thread = new Thread(new LocalYarnBridgeProxy(port),"同步服务请求转发代理");
			thread.setDaemon(true);
			thread.start();
		}else{
			LOG.error("Init Proxy Error: unexpected port value " + port);
		}
	}
	
	public LocalYarnBridgeProxy(String port){
		setPort(port);
	}
	
	private String port;

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
	
	
	/***
	 * 代理服务等待
	 */
	public void onService(){
		EventLoopGroup bossGroup = new NioEventLoopGroup();
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap boostrap = new ServerBootstrap();

			boostrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			        @Override
			        protected void initChannel(SocketChannel ch) throws Exception {
			            ch.pipeline().addLast(new TransProxyHandler());
			        }
			    }).option(ChannelOption.SO_BACKLOG, 1024)
			    .childOption(ChannelOption.SO_KEEPALIVE, true);
			
			LOG.info("Listen on port " + port);
			// Bind and start to accept incoming connections.
			ChannelFuture f = boostrap.bind(Integer.parseInt(port)).sync();
			
			eventbus.addShutDownHook(new ShutDownHook(){
				public void onShutdown(){
					bossGroup.shutdownGracefully();
					workerGroup.shutdownGracefully();
				}
			});
			
			// Wait until the server socket is closed.
			f.channel().closeFuture().sync();
			
		} catch (NumberFormatException | InterruptedException e) {
			e.printStackTrace();
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		} 
	}
	
    public void run() {
    	onService();
    }
	
	/**
	 * 关闭代理
	 */
	public static void close(){
		LOG.info("Shuwdown Service");
		eventbus.shutdown();
	}

}
