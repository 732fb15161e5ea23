/*
 * Boots the sync service. main reads an optional flow XML and key. It takes the Spark settings and
 * port from a classpath properties file (local mode), or probes for a free port when the flow
 * comes from HDFS (YARN mode). It then gives the port and IP to ReplyClient and runs
 * TMineSyncServer. A CountDownLatch links the two: a OnceLife thread waits on it before running an
 * empty process and starting ReplyClient, and the same latch is passed to TMineSyncServer.onlock
 * first. start is a separate blocking Netty entry point that serves each connection with a fresh
 * THttpHandler and registers a ReplyClient shutdown hook that stops Netty and the web UI.
 */
package com.valdarex.tempo.mine.server.sync.netty;

import com.valdarex.tempo.mine.base.utils.NetWorkUtils;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.operator.MineSystem;
import com.valdarex.tempo.mine.server.executor.HdfsUtil;
import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.mine.server.sync.SyncServeServer;
import com.valdarex.tempo.mine.server.sync.TMineSyncServer;
import com.valdarex.tempo.mine.server.sync.em.SyncType;
import com.valdarex.tempo.mine.server.sync.event.ShutDownHook;
import com.valdarex.tempo.mine.server.sync.netty.client.ReplyClient;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.apache.spark.valdarex.tempo.server.ui.WebUI;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NettyThriftHttpd {
    private static final Logger LOG = Logger.getLogger(NettyThriftHttpd.class);
    private static int          electedPort   = -1; //Port elected when running on YARN.
    /**
     * Stays localhost in local mode; main replaces it with this host's address only on the HDFS
     * path.
     */
    private static String       sparkLocalIp  = "localhost";

    public static void main(String[] args) throws IOException {
        // Also true when no arguments are given, so the properties file is then required.
        boolean isLocal = true;
        if (args.length > 0){
            String xmlPath = args[0];
            String flowXml = null;
            System.out.println("Flow xml: "+xmlPath);
            if (xmlPath.startsWith("hdfs://")) {
                flowXml = HdfsUtil.getAllContent(xmlPath, "utf-8");
                isLocal = false;
            }else{
                File xmlFile = new File(xmlPath);
                // A path not ending in .xml is taken as a directory holding flow.xml, e.g.
                // /opt/flow becomes /opt/flow/flow.xml.
                if (!xmlPath.endsWith(".xml"))
                    xmlFile = new File(xmlPath, "flow.xml");
                String base = xmlFile.getParent();
                flowXml = ScriptCommUtil.read(xmlFile.getAbsolutePath());
                SyncExcutor.savePid(base);
            }
            SyncExcutor.loadXml(flowXml);
            // The key is read whenever a flow path is given, so a caller passing args[0] must pass
            // args[1] too.
            String key = args[1];
            SyncExcutor.loadKey(key);
            ReplyClient.setKey(key);
        }
        String sparkMaster = null;
        String sparkWarehouse = null;
        String port = null;
        if (isLocal) {
            InputStream in = SyncServeServer.class.getResourceAsStream("/mine-sync-server.properties");
            if(in==null)
                throw new RuntimeException("未发现配置文件mine-sync-server.properties");
            Properties prop = new Properties();
            try {
                prop.load(in);
            } finally {
                in.close();
            }
            String service = prop.getProperty("tempo_mine_service_masters");
            // The port is the text after the first colon of tempo_mine_service_masters, e.g.
            // host:9090 gives 9090; the property must be present and contain a colon.
            String hostPort[] = service.split(":");
            port = hostPort[1];
            sparkMaster = prop.getProperty("spark.master");
            sparkWarehouse = prop.getProperty("spark.warehouse");
            ReplyClient.setType(SyncType.SYNC_ON_LOCAL);
        } else {
            // In YARN mode no Spark master or warehouse comes from configuration; -1 is sent for
            // both.
            sparkMaster = "-1";
            sparkWarehouse = "-1";
            // The port is the first free one from 10010 upward (see tryPort), also kept in
            // electedPort.
            electedPort = tryPort(10010);
            port = String.valueOf(electedPort);
            sparkLocalIp = NetWorkUtils.findLocalInetAddress().getHostAddress();
            ReplyClient.setType(SyncType.SYNC_ON_YARN);
        }
        //Start thrift service
        ReplyClient.setPort(port);
        ReplyClient.setIp(sparkLocalIp);
        // TMineSyncServer receives the chosen port, the Spark settings and the properties file
        // name as command-line style flags.
        String arguments[] = { "--mineServerPort", port, "--sparkMaster", sparkMaster, "--sparkWarehouse",
                sparkWarehouse, "--configFile", "mine-sync-server.properties" };
        // OnceLife proceeds only once this latch reaches zero; nothing in this method counts it
        // down, it is handed to TMineSyncServer.onlock before that server's main is called.
        CountDownLatch lock = new CountDownLatch(1);
        new Thread(new OnceLife(lock)).start();
        TMineSyncServer.onlock(lock);
        TMineSyncServer.main(arguments);
    }

    /**
     * Blocks until the server channel closes; if binding fails it releases both event loop groups
     * and rethrows.
     */
    public void start(int port) throws InterruptedException {
        final EventLoopGroup bossGroup = new NioEventLoopGroup();
        final EventLoopGroup workerGroup = new NioEventLoopGroup();
        ServerBootstrap boostrap = new ServerBootstrap();
        boostrap.group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {

                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // A new THttpHandler per connection, since each one buffers its own request
                    // bytes.
                    ch.pipeline().addLast(new THttpHandler());
                }

            }).option(ChannelOption.SO_BACKLOG, 1024)
            .childOption(ChannelOption.SO_KEEPALIVE, true);
        LOG.info("Listen on port " + port);
        LOG.info("Listen on address " + sparkLocalIp);
        // The hook stops both event loops, then the web UI, then the process via MineSystem.exit.
        ReplyClient.addShutDownHook(new ShutDownHook() {
            @Override
            public void onShutdown() {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
                LOG.info("Stop sucessfully of Netty.");
                WebUI.stopHttp();
                MineSystem.exit(true);
            }
        });
        ChannelFuture f = null;
        try {
            f = boostrap.bind(port).sync();
        } finally {
            // f is null only when bind threw, so the groups are released here and the bind
            // exception goes on to the caller.
            if (f == null) {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            }
        }
        // wait until the server socket is closed
        f.channel().closeFuture().sync();
    }

    public static void StopAll() {}

    /**
     * Runs once the latch opens: executes an empty process element with SyncExcutor and then
     * starts ReplyClient.
     */
    private static class OnceLife implements Runnable {
        private CountDownLatch lockSigal;

        public OnceLife(CountDownLatch lockSigal) {
            this.lockSigal = lockSigal;
        }

        @Override
        public void run() {
            try {
                // An interrupt is only printed; the work below runs anyway.
                lockSigal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Element rootEl = DocumentHelper.createElement("process");
                SyncExcutor.execute(rootEl, false);
                System.out.println("Ready to service");
                ReplyClient.start();
            } catch (Throwable e) {
                e.printStackTrace();
                // Any failure while starting ends the whole JVM with status 1024.
                System.exit(1024);
            }
        }
    }

    /**
     * Returns the lowest port from port to port+99 that a ServerSocket can bind, or -1 if none
     * binds; e.g. with 10010 and 10011 taken, 10012 is returned.
     */
    public static int tryPort(int port) {
        int retry = 0;
        while (retry < 100) {
            try {
                ServerSocket socket = new ServerSocket(port + retry);
                socket.close();
                return port + retry;
            } catch (IOException e) {
                LOG.info("Failed to bind port on : " + (port + retry));
            }
            retry++;
        }
        LOG.error("Try 16 times to bind port, failed to bind port on : " + port);
        return -1;
    }
}
