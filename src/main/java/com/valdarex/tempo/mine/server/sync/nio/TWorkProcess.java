/*
 * Serves one request on one accepted connection and then closes it. readAll collects the bytes and
 * waits on a private selector while an HTTP request is incomplete. The first byte picks the path:
 * a bare Thrift JSON message goes straight to thrifHandle, and an OPTIONS request gets an empty
 * HTTP reply. A POST has its body extracted by httpHandle, processed, and wrapped by
 * writeHttpResponse. The reply is written in full, waiting again when the socket cannot take more,
 * with a 30-second limit on each wait.
 */
package com.valdarex.tempo.mine.server.sync.nio;

import com.valdarex.tempo.mine.server.sync.model.THttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TTransportException;

public class TWorkProcess implements Runnable{
    private static final Logger LOG = Logger.getLogger(TWorkProcess.class);
    private static final byte[] LBRACKET = { '[' };
    private static final byte[] HTTP_O = { 'O' }; // for OPTIONS
    private static final byte[] HTTP_P = { 'P' }; // for POST

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int EXCHANGE_SIZE = 16 * 1024 * 1024;
    // how long a worker waits for the rest of a request, or for room to write the reply
    private static final int READY_TIMEOUT = 30 * 1000;
    /**
     * Requires the CRLF before the name, so it matches header lines only and never the request
     * line; case is ignored.
     */
    private static final Pattern CONTENT_LENGTH = Pattern.compile("\r\ncontent-length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    private SocketChannel channel = null;

    private TProcessor processor;

    public TWorkProcess(SocketChannel sc, TProcessor processor){
        this.channel = sc;
        this.processor = processor;
        System.out.println("Pool: " + channel);
    }
    @Override
    public void run() {
        try{
            System.out.println(Thread.currentThread().getName() + " Run: " + channel);
            byte[] reqBytes = readAll();
            // Empty input returns without closing, so the selector thread re-enables reading on
            // the still-open channel. readAll has already closed it only when the client sent
            // nothing and closed.
            if (reqBytes.length == 0) {
                System.out.println(Thread.currentThread().getName() + ": NO DATA");
                return;
            }
            // '[' :ThriftObject
            // 'O' :OPTIONS request
            // 'P' :POST request
            byte ch = reqBytes[0];
            byte[] response = null;
            // Any other first byte leaves response null, so nothing is written and the connection
            // is just closed.
            if (ch == LBRACKET[0]) {
                response = thrifHandle(reqBytes);
            } else if (ch == HTTP_O[0]) {
                THttpRequest request = httpHandle(reqBytes);
                System.out.println(request.getMethod());
                // OPTIONS gets headers only, which carry the CORS allow headers.
                response = writeHttpResponse("");
            } else if (ch == HTTP_P[0]) {
                THttpRequest request = httpHandle(reqBytes);
                System.out.println(request.getMethod());
                // For a POST, only the HTTP body is handed to Thrift.
                byte[] resp = thrifHandle(request.getEntity());
                response = writeHttpResponse(resp);
            }
            if (response != null && channel.isOpen()) {
                ByteBuffer outBuffer = ByteBuffer.wrap(response);
                while (outBuffer.hasRemaining()) {
                    // A zero-byte write means the send buffer is full. awaitReady then blocks
                    // until the channel is writable, or throws SocketTimeoutException after 30 s,
                    // which the catch below turns into a close.
                    if (channel.write(outBuffer) == 0) {
                        awaitReady(SelectionKey.OP_WRITE);
                    }
                }
                outBuffer.clear();
            }

            try {
                // One request per connection. The close also marks the end of the HTTP body, since
                // the response carries no Content-Length.
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch(IOException | TTransportException | RuntimeException e){
            System.out.println(Thread.currentThread().getName() + " - " + channel);
            LOG.error(e.getMessage(), e);
            // a failed request is not answered: its connection is closed
            try {
                channel.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public byte[] writeHttpResponse(String content) throws IOException {
        if (content != null) {
            // A null string yields the headers with an empty body.
            return writeHttpResponse(content.getBytes("utf-8"));
        }
        return writeHttpResponse(new byte[0]);
    }

    public byte[] writeHttpResponse(byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(out);
        pw.write("HTTP/1.1 200 OK\r\n");
        pw.write("Server:Apache-Coyote/1.1\r\n");
        pw.write("Content-Type:application/vnd.apache.thrift.json; charset=utf-8\r\n");
        pw.write("Access-Control-Allow-Origin: *\r\n");
        pw.write("Access-Control-Allow-Headers: accept, content-type\r\n");
        pw.write("Access-Control-Allow-Method: POST\r\n");
        pw.write("Date:" + new Date() + "\r\n");
        pw.write("\r\n");
        // Flushing the PrintWriter before out.write(content) puts the headers ahead of the body
        // bytes in the stream.
        pw.flush();
        if (content != null && content.length > 0) {
            out.write(content);
        }
        return out.toByteArray();
    }

    /**
     * Reads until the peer closes (-1), or until a read returns 0 and isWhole accepts the data. If
     * the very first read returns 0, nothing is awaited and an empty array comes back.
     */
    private byte[] readAll() throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        byteBuffer.clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if(channel.isConnected() && channel.isOpen()){
            int len = channel.read(byteBuffer);
            while(len > 0){
                byteBuffer.flip();
                out.write(byteBuffer.array(), 0, len);
                byteBuffer.clear();
                len = channel.read(byteBuffer);
                // an HTTP request whose rest has not arrived yet is waited for
                while (len == 0 && !isWhole(out.toByteArray())) {
                    awaitReady(SelectionKey.OP_READ);
                    len = channel.read(byteBuffer);
                }
            }
            if (len < 0 && out.size() == 0) {
                // the client closed the connection without a request
                channel.close();
            }
        }
        return out.toByteArray();
    }

    /** An HTTP request is whole with its headers and Content-Length body bytes; a Thrift message is taken as read. */
    private static boolean isWhole(byte[] req) {
        if (req[0] != HTTP_O[0] && req[0] != HTTP_P[0]) {
            return true;
        }
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
        String head = new String(req, StandardCharsets.ISO_8859_1);
        int end = head.indexOf("\r\n\r\n");
        if (end < 0) {
            return false;
        }
        Matcher m = CONTENT_LENGTH.matcher(head.substring(0, end));
        // Example: if \r\n\r\n starts at index 146 and Content-Length is 100, the request is whole
        // at 146 + 4 + 100 = 250 bytes. Without the header, ending the headers is enough. A length
        // too large for a long throws NumberFormatException, which run() treats as a failed
        // request.
        return !m.find() || req.length >= end + 4 + Long.parseLong(m.group(1));
    }

    private void awaitReady(int op) throws IOException {
        // Opens a temporary selector for each wait. Closing it deregisters the channel again,
        // leaving its key on the main selector untouched. Registration works because the channel
        // is non-blocking.
        try (Selector selector = Selector.open()) {
            channel.register(selector, op);
            if (selector.select(READY_TIMEOUT) == 0) {
                throw new SocketTimeoutException("Not ready within " + READY_TIMEOUT + " ms: " + channel);
            }
        }
    }

    public THttpRequest httpHandle(byte[] input) throws IOException {
        String reqStr = new String(input, "UTF-8");
        // After decoding as UTF-8 and splitting on CRLF, the first blank line ends the headers.
        // Every later line, blank or not, belongs to the body.
        String[] reqArr = reqStr.split("\r\n");
        List<String> headers = new ArrayList<String>();
        List<String> content = new ArrayList<String>();
        boolean isHeader = true;
        for (String line : reqArr) {
            if (StringUtils.isBlank(line) && isHeader) {
                isHeader = false;
            } else if (isHeader) {
                headers.add(line);
            } else {
                content.add(line);
            }
        }
        THttpRequest request = new THttpRequest();

        Map<String, String> headerMap = new HashMap<String, String>();
        for (int i = 0; i < headers.size(); i++) {
            String header = headers.get(i);
            if (i == 0) {
                String[] arrs = header.split(" ");
                // The request line must split on single spaces into exactly three parts; otherwise
                // run() closes the connection unanswered.
                if (arrs.length != 3) {
                    throw new RuntimeException("Illegal HTTP header.");
                }
                request.setMethod(arrs[0]);
                request.setPath(arrs[1]);
                request.setVersion(arrs[2]);
            } else {
                // The name is trimmed but the value keeps its leading space, and the colons after
                // the first are rejoined. Example: Host: a:8080 gives name Host and value "
                // a:8080". A line with no colon gets an empty value.
                String[] arrs = header.split(":");
                headerMap.put(arrs[0].trim(),
                        arrs.length == 2 ? arrs[1] : StringUtils.join(Arrays.copyOfRange(arrs, 1, arrs.length), ":"));
            }
        }
        request.setHeaders(headerMap);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each body line gets a trailing \n, so CRLF becomes LF and even a single-line body grows
        // by one byte: [1,"ping",1,0,{}] becomes [1,"ping",1,0,{}]\n.
        for (String c : content) {
            out.write(c.getBytes("UTF-8"));
            out.write("\n".getBytes());
        }
        request.setEntity(out.toByteArray());
        return request;
    }

    protected byte[] thrifHandle(byte[] reqBytes) throws TTransportException {
        try {
            // Both directions use TJSONProtocol over in-memory transports, so the input must be
            // Thrift JSON. The output buffer is sized EXCHANGE_SIZE.
            TMemoryBuffer inbuffer = new TMemoryBuffer(reqBytes.length);
            inbuffer.write(reqBytes);
            TProtocol inprotocol = new TJSONProtocol(inbuffer);
            TMemoryBuffer outbuffer = new TMemoryBuffer(EXCHANGE_SIZE);
            TProtocol outprotocol = new TJSONProtocol(outbuffer);

            processor.process(inprotocol, outprotocol);
            byte[] output = new byte[outbuffer.length()];
            outbuffer.readAll(output, 0, output.length);
            return output;
        } catch (TException e) {
            LOG.error(e.getMessage(), e);
        }
        return new byte[0];
    }
}
