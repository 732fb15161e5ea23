/*
 * Reads one request per connection. Incoming chunks are appended to a buffer until THttpProcess
 * reports the request whole; the bytes are then answered through a Thrift ExecutorServer processor
 * and the connection is closed. A RuntimeException during processing becomes a bare 500 response;
 * other exceptions reach exceptionCaught, which closes the channel.
 */
package com.valdarex.tempo.mine.server.sync.netty;

import com.valdarex.tempo.mine.server.thrift.ExecutorServiceImpl;
import com.valdarex.tempo.mine.server.thrift.gen.ExecutorServer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

public class THttpHandler extends ChannelInboundHandlerAdapter {
    private static final Logger LOG = Logger.getLogger(THttpHandler.class);
    private ExecutorServer.Processor<ExecutorServiceImpl> processor;
    private THttpProcess                                  httpProcess;
    /** The bytes of this connection's request read so far; a request may arrive in several reads. */
    private ByteArrayOutputStream                         out = new ByteArrayOutputStream();

    public THttpHandler() {
        // Each handler builds its own processor and service instance, so nothing here is shared
        // between connections.
        processor = new ExecutorServer.Processor<ExecutorServiceImpl>(new ExecutorServiceImpl());
        httpProcess = new THttpProcess(processor);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Starts true so that a failure before isWhole answers still closes the connection in
        // finally.
        boolean whole = true;
        try {
            ByteBuf buf = (ByteBuf) msg;
            while (buf.isReadable()) {
                out.write(buf.readByte());
            }
            byte[] reqBytes = out.toByteArray();
            whole = httpProcess.isWhole(reqBytes);
            if (!whole) {
                // Partial request: the buffered bytes and the connection stay open for the next
                // read.
                return;
            }
            if (LOG.isInfoEnabled()) {
                System.out.println(new String(reqBytes, "utf-8"));
                printHexHeader(reqBytes);
            }
            byte[] bytes = httpProcess.process(reqBytes);
            // A null or empty result writes nothing, and the connection is still closed below.
            if(bytes!=null && bytes.length>0){
                ByteBuf rs = ctx.alloc().buffer(bytes.length);
                rs.writeBytes(bytes);
                ctx.writeAndFlush(rs);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] err = "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII");
            ctx.writeAndFlush(ctx.alloc().buffer(err.length).writeBytes(err));
        }finally{
            // The ByteBuf is consumed here and not passed on, so it is released on every path.
            ReferenceCountUtil.release(msg);
            if (whole) {
                ctx.close();
            }
        }
    }

    /**
     * Prints a hex dump with 16 bytes per row plus their printable ASCII, others shown as '.'; a
     * short last row is padded, e.g. 20 bytes give one full row and a row of 4 with 12 '.. '
     * fillers.
     */
    protected void printHexHeader(byte reqBytes[]) {
        StringBuilder hexs = new StringBuilder();
        StringBuilder chars = new StringBuilder();
        System.out.println("VIEW HEX HEADER:");
        for (int i = 0; i < reqBytes.length; i++) {
            hexs.append(hex(reqBytes[i]));
            hexs.append(" ");
            chars.append(reqBytes[i] >= 0x20 && reqBytes[i] <= 0x7E ? (char) reqBytes[i] : '.');
            if ((i + 1) % 16 == 0 || i == reqBytes.length - 1) {
                for (int y = chars.length(); y < 16; y++)
                    hexs.append(".. ");
                System.out.println("HEXVIEWER: " + hexs.toString() + " " + chars.toString());
                hexs = new StringBuilder();
                chars = new StringBuilder();
            }
        }
    }

    protected String hex(byte b) {
        // Masking with 0xFF makes negative bytes positive, e.g. -1 gives FF; single digits get a
        // leading zero, e.g. 10 gives 0A.
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1)
            return "0" + s.toUpperCase();
        return s.toUpperCase();
    }
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ctx.close();
    }
}
