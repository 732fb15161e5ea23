/*
 * Turns one complete request's bytes into response bytes. verified sorts the input by its leading
 * bytes into raw Thrift JSON, raw Thrift binary, or HTTP (OPTIONS or POST). Raw Thrift goes
 * straight to the shared TProcessor through in-memory buffers. HTTP is parsed by httpHandle and
 * sent either to the Thrift JSON path, with CORS preflight handling, or to the /rest/service/sync
 * path, which runs a synchronous SyncExcutor process. Anything else gets a 403 page. isWhole uses
 * the same sorting so the caller can buffer until a request is complete.
 */
package com.valdarex.tempo.mine.server.sync.netty;

import com.valdarex.tempo.mine.base.utils.DataBasket;
import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.mine.server.sync.model.THttpRequest;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TTransportException;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class THttpProcess {
    private static final Logger LOG = Logger.getLogger(THttpProcess.class);
    /**
     * A TJSONProtocol message starts with [ followed by its version number 1, so these three bytes
     * mark raw Thrift JSON.
     */
    private static final byte[] TJSON_SYNTAX = { '[', '1', ',' };
    protected static final int  VERSION_MASK = 0xffff0000;
    /**
     * A strict TBinaryProtocol message begins with an i32 whose top half is this version and whose
     * low bits hold the message type; the set top bit makes that int negative.
     */
    protected static final int  VERSION_1    = 0x80010000;
    private static final String M_OPTIONS    = "OPTIONS";
    private static final String M_POST       = "POST";
    /**
     * Initial capacity given to each reply buffer, 16,777,216 bytes.
     */
    private static final int    EXCHANGE_SIZE = 0x01000000;
    /**
     * Matches a Content-Length header at the start of any line, in any letter case, capturing its
     * digits.
     */
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)");
    private TProcessor          processor;

    public THttpProcess(TProcessor processor) {
        super();
        this.processor = processor;
    }

    /**
     * Returns null only if an IOException or TTransportException escapes; an empty array from a
     * handler is not null, so it is passed on as is and the handler then sends nothing.
     */
    public byte[] process(byte[] reqBytes) {
        byte[] response = null;
        try {
            RequestType type = verified(reqBytes);
            switch (type) {
                case TJson: {
                    response = thrifJsonHandle(reqBytes);
                    break;
                }
                case TBinary: {
                    response = thrifBinaryHandle(reqBytes);
                    break;
                }
                case THttp: {
                    THttpRequest request = httpHandle(reqBytes);
                    // HTTP requests that are neither Thrift JSON nor the REST path fall through
                    // with a null response and get the 403 page.
                    if (isThrifJson(request)) {
                        response = httpForJson(request);
                        break;
                    }
                    if (isRestJson(request)) {
                        response = httpForRest(request);
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
            if(response == null) {
                response = writeHttpResponse(false, "", errorPage());
            }   
        } catch (IOException | TTransportException e) {
            LOG.error(e.getMessage(), e);
        }
        return response;
    }
    
    /**
     * Whether reqBytes hold a whole request: an HTTP request whose body has the bytes its
     * Content-Length gives, or a whole Thrift message. Any other bytes count as whole.
     */
    public boolean isWhole(byte[] reqBytes) throws IOException {
        RequestType type = verified(reqBytes);
        if (type == RequestType.THttp) {
            // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
            String head = new String(reqBytes, "ISO-8859-1");
            int end = head.indexOf("\r\n\r\n");
            if (end < 0) {
                return false;
            }
            Matcher length = CONTENT_LENGTH.matcher(head.substring(0, end));
            // Example: the blank line found at 100 with Content-Length: 20 needs at least 124
            // bytes; with no Content-Length the headers alone count as whole.
            return !length.find() || reqBytes.length - end - 4 >= Integer.parseInt(length.group(1));
        }
        if (type == RequestType.TJson || type == RequestType.TBinary) {
            try {
                TMemoryBuffer inbuffer = new TMemoryBuffer(reqBytes.length);
                inbuffer.write(reqBytes);
                TProtocol inprotocol = type == RequestType.TJson ? new TJSONProtocol(inbuffer) : new TBinaryProtocol(inbuffer);
                // Reading the header and skipping the argument struct walks the whole message
                // without running it.
                inprotocol.readMessageBegin();
                TProtocolUtil.skip(inprotocol, TType.STRUCT);
                inprotocol.readMessageEnd();
            } catch (TTransportException e) {
                // the message goes on past the bytes read so far
                return false;
            } catch (TException e) {
                // a message the processor cannot read either: it answers it as it is
            }
        }
        // TNull bytes count as whole so they are answered with the 403 page at once rather than
        // buffered.
        return true;
    }

    /**
     * Reads a big-endian int from the four bytes at start; returns -1 when fewer than four remain,
     * and -1 masked is not VERSION_1, so short input is never taken as binary.
     */
    public int readI32(byte b[], int start) {
        byte[] i32rd = new byte[4];
        if(b.length >= (4 + start)) {
            i32rd[0] = b[start + 0];
            i32rd[1] = b[start + 1];
            i32rd[2] = b[start + 2];
            i32rd[3] = b[start + 3];
            int off = 0;
            return ((i32rd[off] & 0xFF) << 24) | ((i32rd[off + 1] & 0xFF) << 16) | ((i32rd[off + 2] & 0xFF) << 8) | ((i32rd[off + 3] & 0xFF));
        } 
        return -1;
    }
    
    /**
     * False past the end, so short input simply fails to match.
     */
    protected boolean readSyntax(byte b, int pos, byte[] reqBytes){
        if (pos < reqBytes.length)
            return reqBytes[pos] == b;
        else
            return false;
    }
    
    /**
     * Maps each byte to one char; returns an empty string if fewer than len bytes are available,
     * so a 5-byte input never equals OPTIONS.
     */
    protected String readString(byte[] reqBytes, int start, int len) {
        StringBuilder buf = new StringBuilder();
        if(reqBytes.length >= start + len) {
            for(int i = 0; i < len; i++) {
                buf.append((char)reqBytes[start + i]);
            }
        } 
        return buf.toString();
    }
    
    /**
     * Checks in order: the Thrift JSON prefix, the binary version header, then an exact,
     * case-sensitive OPTIONS or POST at the start; a GET request, for example, is TNull.
     */
    protected RequestType verified(byte[] reqBytes) {
        if (readSyntax(TJSON_SYNTAX[0], 0, reqBytes) && readSyntax(TJSON_SYNTAX[1], 1, reqBytes)
                && readSyntax(TJSON_SYNTAX[2], 2, reqBytes)) {
            return RequestType.TJson;
        }

        int size = readI32(reqBytes, 0);
        if (size < 0) {
            // E.g. bytes 80 01 00 01 read as 0x80010001, which masks to 0x80010000 and is binary.
            int version = size & VERSION_MASK;
            if (version == VERSION_1) {
                return RequestType.TBinary;
            }
        } 
        String options = readString(reqBytes, 0, 7);
        String post    = readString(reqBytes, 0, 4);
        if(M_OPTIONS.equals(options) || M_POST.equals(post)) {
            return RequestType.THttp;
        }
        return RequestType.TNull;
    }
    
    protected boolean isThrifJson(THttpRequest request) {
        // Header names are looked up exactly as sent, so the header must be spelled Accept in this
        // case.
        String accept = request.getHeaders().get("Accept");
        if(StringUtils.isNotBlank(accept)) {
            String[] atps = accept.split(";");
            // Only an Accept with exactly one parameter matches, e.g.
            // application/vnd.apache.thrift.json; charset=utf-8; the bare type without a parameter
            // does not.
            if(atps.length == 2 && "application/vnd.apache.thrift.json".equals(atps[0])) {
                return true;    
            }
        }
        String access = request.getHeaders().get("Access-Control-Request-Method");
        // A CORS preflight for a POST is also routed to the Thrift JSON path so that it gets the
        // allow headers.
        if(M_POST.equals(access) && M_OPTIONS.equals(request.getMethod())) {
            return true;
        }
        return false;
    }
    
    protected boolean isRestJson(THttpRequest request) {
        return "/rest/service/sync".equals(request.getPath());
    }
    
    public byte[] httpForJson(THttpRequest request) throws IOException, TTransportException{
        // The preflight gets a 200 with CORS headers and no body.
        if(M_OPTIONS.equals(request.getMethod())) {
            return writeHttpResponse(request.getMethod(), "");
        }
        if(M_POST.equals(request.getMethod())) {
            byte[] resp = thrifJsonHandle(request.getEntity());
            return writeHttpResponse(M_POST, resp);
        }
        // Other methods get an empty array, which process passes on unchanged, so no response is
        // written.
        return new byte[0];
    }
    
    /**
     * Runs the body as a REST sync call. The JSON's data array, if any, is parked in DataBasket
     * under a fresh UUID that the process metadata names, and the result string of
     * SyncExcutor.execute becomes the 200 body. An empty body gets a bare 403.
     */
    public byte[] httpForRest(THttpRequest request) throws IOException{
        byte[] entity = request.getEntity();
        if (entity.length > 0) {
            String content = new String(entity, "utf-8");
            String key = IDGenerator.getUUID();
            JsonConfig config = new JsonConfig();
            config.setIgnoreDefaultExcludes(true);
            JSONObject json = JSONObject.fromObject(content, config);
            
            if(json.containsKey("data")){
                JSONArray data = json.getJSONArray("data");
                DataBasket.put(key, data);
                LOG.info("Put key into basket: "+key);
            }
            
            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement("process");
            root.addAttribute("exMode", "SYNC");
            root.addAttribute("type", "output");
            //客户编码
            String clientCode = json.containsKey("clientCode") ? json.getString("clientCode") : "";
            String skCode =  json.containsKey("skCode") ? json.getString("skCode") : "";
            // requestId is clientCode#skCode in Base64, with missing fields counting as empty;
            // e.g. only clientCode A gives the Base64 of A#.
            String requestId = clientCode+"#"+skCode;
            requestId = Base64.encodeBase64String(requestId.getBytes("utf-8"));
            root.addAttribute("requestId", requestId);
            Element metadata = root.addElement("metadata");
            metadata.addAttribute("key", key);
            String result;
            try {
                result = SyncExcutor.execute(root, true);
            } finally {
                // The basket entry is removed even when execute throws.
                if(DataBasket.contains(key)){
                    DataBasket.remove(key);
                    LOG.info("Remove key out of basket: "+key);
                }
            }
            return writeHttpResponse(M_POST,  result.getBytes("utf-8"));
        }
        return writeHttpResponse( false, "", null);
    }
    
    /**
     * Lines before the first blank line are headers and the rest are the body, each trimmed; the
     * body is rebuilt with LF after every line, so CRLF becomes LF and a body abc comes out as abc
     * plus a newline.
     */
    public THttpRequest httpHandle(byte[] input) throws IOException {
        String reqStr = new String(input, "UTF-8");
        // split drops trailing empty strings, so a request ending in its blank line has an empty
        // body.
        String[] reqArr = reqStr.split("\r\n");
        
        List<String> headers = new ArrayList<String>();
        List<String> content = new ArrayList<String>();
        
        boolean isHeader = true;
        for(String line : reqArr) {
            if(StringUtils.isBlank(line) && isHeader) {
                isHeader = false;
                continue;
            }
            if(isHeader) {
                headers.add(line.trim());
            } else {
                content.add(line.trim());
            }
        } 
        
        THttpRequest request = new THttpRequest(); 
        Map<String, String> headerMap = new HashMap<String, String>();
        for(int i = 0; i < headers.size(); i++) {
            String header = headers.get(i);
            if(i == 0) {
                String[] arrs = header.split(" ");
                // The request line must have exactly three space-separated parts; otherwise the
                // RuntimeException reaches the handler, which answers 500.
                if(arrs.length != 3) {
                    throw new RuntimeException("Illegal HTTP header.");
                }
                request.setMethod(arrs[0]);
                request.setPath(arrs[1]);
                request.setVersion(arrs[2]);
            } else {
                String[] arrs = header.split(":");
                // Parts after the first colon are rejoined, so Host: a:8080 keeps a:8080; a line
                // with no colon gets an empty value.
                String value = (arrs.length == 2) ? arrs[1] : StringUtils.join(Arrays.copyOfRange(arrs, 1, arrs.length), ":");
                headerMap.put(arrs[0].trim(), value != null ? value.trim() : value);
            }
        }
        request.setHeaders(headerMap);  
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(String c : content) {
            out.write(c.getBytes("UTF-8"));
            out.write("\n".getBytes());
        }
        request.setEntity(out.toByteArray());
        return request;
    }
    
    /**
     * Decodes one Thrift JSON call, runs it on the processor and returns the encoded reply; a
     * TException is logged and yields an empty array rather than an error response.
     */
    protected byte[] thrifJsonHandle(byte[] reqBytes) throws TTransportException{
        try {
            TMemoryBuffer inbuffer = new TMemoryBuffer(reqBytes.length);
            inbuffer.write(reqBytes);
            final TProtocol inprotocol = new TJSONProtocol(inbuffer);
            TMemoryBuffer outbuffer = new TMemoryBuffer(EXCHANGE_SIZE);
            final TProtocol outprotocol = new TJSONProtocol(outbuffer);
            processor.process(inprotocol, outprotocol);
            byte[] output = new byte[outbuffer.length()];
            outbuffer.readAll(output, 0, output.length);
            return output;
        } catch (TException e) {
            LOG.error(e.getMessage(), e);
        }
        return new byte[0];
    }
    
    /**
     * Same as thrifJsonHandle but with TBinaryProtocol on both sides.
     */
    protected byte[] thrifBinaryHandle(byte[] reqBytes) throws TTransportException{
        try {
            TMemoryBuffer inbuffer = new TMemoryBuffer(reqBytes.length);
            inbuffer.write(reqBytes);
            final TProtocol inprotocol = new TBinaryProtocol(inbuffer);
            TMemoryBuffer outbuffer = new TMemoryBuffer(EXCHANGE_SIZE);
            final TProtocol outprotocol = new TBinaryProtocol(outbuffer);
            processor.process(inprotocol, outprotocol);
            byte[] output = new byte[outbuffer.length()];
            outbuffer.readAll(output, 0, output.length);
            return output;
        } catch (TException e) {
            LOG.error(e.getMessage(), e);
        }
        return new byte[0];
    }

    public byte[] writeHttpResponse(String method, String content) throws IOException {
        if(content != null) {
            return writeHttpResponse(method, content.getBytes("utf-8"));
        }
        return writeHttpResponse(method, new byte[0]);
    }

    public byte[] writeHttpResponse(String method, byte[] content) throws IOException {
        return writeHttpResponse(true, method, content);
    }

    /**
     * With answer false only a 403 status line and Date are written; no Content-Length is sent,
     * and the handler closes the connection after writing.
     */
    public byte[] writeHttpResponse(boolean answer, String method, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(out);
        if (answer) {
            pw.write("HTTP/1.1 200 OK\r\n");
            pw.write("Content-Type:application/vnd.apache.thrift.json; charset=utf-8\r\n");
            pw.write("Access-Control-Allow-Origin: *\r\n");
            if (M_OPTIONS.equals(method)) {
                pw.write("Access-Control-Allow-Headers: accept, content-type\r\n");
                pw.write("Access-Control-Allow-Method: POST\r\n");
            }
        } else {
            pw.write("HTTP/1.1 403 Forbidden\r\n");
        }
        pw.write("Date:" + new Date() + "\r\n");
        pw.write("\r\n");
        // The writer must be flushed before raw body bytes go to out, or the headers would land
        // after the body.
        pw.flush();
        if(content != null && content.length > 0) {
            out.write(content);
        }
        return out.toByteArray();
    }

    protected byte[] errorPage() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<title>403 Forbidden</title>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("<div>403 Forbidden</div>");
        sb.append("</body>");
        sb.append("</html>");
        // Encoded with the platform default charset; the text is plain ASCII.
        return sb.toString().getBytes();
    }
}
