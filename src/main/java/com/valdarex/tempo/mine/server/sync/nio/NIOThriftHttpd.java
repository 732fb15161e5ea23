/*
 * Boots the sync server process and also offers a selector-based listener for Thrift JSON
 * requests. main can load flow.xml, a key and a pid file from a base directory. It then reads the
 * server port and Spark settings from a classpath properties file and passes them to
 * TMineSyncServer.main. Meanwhile an OnceLife thread waits on a latch given to TMineSyncServer and
 * then runs an empty process once. start(port) accepts connections on the calling thread and hands
 * each readable connection to a TWorkProcess on a ten-thread pool, all sharing one Thrift
 * processor.
 */
package com.valdarex.tempo.mine.server.sync.nio;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.mine.server.sync.SyncServeServer;
import com.valdarex.tempo.mine.server.sync.TMineSyncServer;
import com.valdarex.tempo.mine.server.thrift.ExecutorServiceImpl;
import com.valdarex.tempo.mine.server.thrift.gen.ExecutorServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NIOThriftHttpd {
    private static final Logger LOG = Logger.getLogger(NIOThriftHttpd.class);
    /**
     * Blocks until the latch passed to TMineSyncServer.onlock is counted down, then calls
     * SyncExcutor.execute once with an empty process element. An interrupt while waiting is
     * printed, and execute still runs.
     */
    private static class OnceLife implements Runnable {

        private CountDownLatch lockSigal;

        public OnceLife(CountDownLatch lockSigal) {
            this.lockSigal = lockSigal;
        }

        @Override
        public void run() {
            try {
                lockSigal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Element rootEl= DocumentHelper.createElement("process");
            SyncExcutor.execute(rootEl,false);
            System.out.println("Ready to service");
        }
    }

    public static void main(String[] args) throws IOException {
        // args[0] is a base directory that holds flow.xml and receives the pid file. An optional
        // args[1] goes to SyncExcutor.loadKey. With no arguments, all of this is skipped.
        if(args.length > 0){
            String base = args[0];
            File xmlFile = new File(base,"flow.xml");
            String xml = ScriptCommUtil.read(xmlFile.getAbsolutePath());

            SyncExcutor.loadXml(xml);

            if(args.length > 1){
                String key = args[1];
                SyncExcutor.loadKey(key);
            }

            SyncExcutor.savePid(base);
        }

        InputStream in = SyncServeServer.class
                .getResourceAsStream("/mine-sync-server.properties");
        // A missing properties file ends main after printing a MineException with code ALG-E173,
        // before any thread starts.
        if(in == null){
            MineException e = new MineException();
            e.setCode("ALG-E173");
            try {
                throw e;
            } catch (MineException ex) {
                ex.printStackTrace();
            }
            return;
        }
        Properties prop=new Properties();
        try {
            prop.load(in);
        } finally {
            in.close();
        }

        String service = prop.getProperty("tempo_mine_service_masters");
        // The property must read host:port, and only the port is used. A value without a colon
        // throws ArrayIndexOutOfBoundsException, and a missing property throws
        // NullPointerException.
        String[] hostPort = service.split(":");
        String port = hostPort[1];
        String sparkMaster = prop.getProperty("spark.master");
        String sparkWarehouse = prop.getProperty("spark.warehouse");

        String[] arguments = new String[] {
                "--mineServerPort", port,
                "--sparkMaster",sparkMaster,
                "--sparkWarehouse",sparkWarehouse,
                "--configFile","mine-sync-server.properties"};
        // The count of one is shared only with OnceLife and TMineSyncServer.onlock, so OnceLife
        // waits until that side counts it down.
        CountDownLatch lock   = new CountDownLatch(1);
        new Thread(new OnceLife(lock)).start();

        TMineSyncServer.onlock(lock);

        TMineSyncServer.main(arguments);
    }

    /**
     * One processor instance serves every worker thread.
     */
    private ExecutorServer.Processor<ExecutorServiceImpl> processor = new ExecutorServer.Processor<>(new ExecutorServiceImpl());

    /**
     * Ten threads bound how many requests run at once; further readable connections queue in the
     * pool.
     */
    private ExecutorService workPool = Executors.newFixedThreadPool(10);

    public void start(int port) throws IOException {
        Selector selector = Selector.open();
        ServerSocketChannel ssc = ServerSocketChannel.open();
        ssc.configureBlocking(false);//非阻塞
        ServerSocket sk = ssc.socket();
        InetSocketAddress address  = new InetSocketAddress(port);
        // Set before bind, since a change after binding has no defined effect.
        sk.setReuseAddress(false);
        sk.bind(address);

        ssc.register(selector, SelectionKey.OP_ACCEPT);
        LOG.info("Listen on port: " + port);
        while (true) {
            // select() also returns 0 after a finished worker's wakeup; the loop then selects
            // again with the updated interest set.
            if (selector.select() == 0) {
                continue;
            }

            Set<SelectionKey> sets = selector.selectedKeys();
            Iterator<SelectionKey> it = sets.iterator();
            while (it.hasNext()) {
                SelectionKey selKey = it.next();
                // Removed by hand because the selector only ever adds to its selected-key set and
                // would report the same key again.
                it.remove();
                if (selKey.isValid() && (selKey.readyOps() & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
                    ServerSocketChannel serverChannel = (ServerSocketChannel) selKey.channel();
                    SocketChannel socketChannel = serverChannel.accept();
                    socketChannel.configureBlocking(false);
                    socketChannel.register(selector, SelectionKey.OP_READ);
                    System.out.println("Register: " + socketChannel);
                } else if (selKey.isValid() && (selKey.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
                    SocketChannel sc = (SocketChannel) selKey.channel();
                    // While a worker handles the channel it is not selected for reading, so no
                    // second worker reads it; reading resumes when the worker leaves it open.
                    selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_READ);
                    Runnable process = new TWorkProcess(sc, processor);
                    workPool.execute(() -> {
                        process.run();
                        // TWorkProcess closes the channel after a request, which cancels the key.
                        // The key stays valid only for a connection left open, such as one whose
                        // first read returned no bytes. wakeup makes the blocked select() pick up
                        // the restored interest.
                        if (selKey.isValid()) {
                            selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);
                            selector.wakeup();
                        }
                    });
                }else if(selKey.isValid() && (selKey.readyOps() & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE){
                    SocketChannel sc = (SocketChannel) selKey.channel();
                    System.out.println("Write: " + sc);
                }
            }
        }
    }

}
