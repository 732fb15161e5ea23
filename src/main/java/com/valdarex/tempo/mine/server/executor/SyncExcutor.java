/*
 * Runs a published flow as one synchronous request and returns its output datasets. executeDirect
 * can authenticate the caller from a Base64 requestId against a client table built by loadKey and
 * loadToken. It reads the flow XML once into a static cache, puts the request's metadata into
 * readsync operators, forces sync-mode settings and hands the root to Executor. It then gathers
 * every syncoutput node into SyncData. Both format overloads close the run by timing it and
 * reporting it through ReplyClient. All state is static and shared across calls, so loadKey must
 * have run before validate can accept any requestId.
 */
package com.valdarex.tempo.mine.server.executor;

import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.utils.DataBasket;
import com.valdarex.tempo.mine.base.utils.DataDocker;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;
import com.valdarex.tempo.mine.operator.datameta.SyncData;
import com.valdarex.tempo.mine.operator.impl.NodeImpl;
import com.valdarex.tempo.mine.operator.impl.ProcessImpl;
import com.valdarex.tempo.mine.operator.utils.FileUtils;
import com.valdarex.tempo.mine.server.configuration.ApiCode;
import com.valdarex.tempo.mine.server.sync.model.SyncRuntime;
import com.valdarex.tempo.mine.server.sync.netty.client.ReplyClient;
import com.valdarex.tempo.mine.server.thrift.ExecuteResultBean;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 同步服务的xml主程序
 * SyncExcutor
 */
public class SyncExcutor {

    /**
     * Configuration key whose value is the directory that holds published flows, each one read as
     * <flow>/flow.xml.
     */
    public final static String PUBLISH_DIR = "tempo_publish_dir";

    /**
     * Set by loadXml or by the first disk read, then reused by every later call, whatever flow
     * attribute those calls carry.
     */
    private static String cacheXml = null;

    private static final Logger LOG = Logger.getLogger(SyncExcutor.class);

    /**
     * Maps a client code to its ApiCode; loadToken rebuilds it and validate reads it.
     */
    private final static Map<String, ApiCode> keys = new HashMap<String, ApiCode>();

    /**
     * MD5 of the last token applied, so loadToken can skip decoding a token it has already
     * applied.
     */
    private static String keyMd5 = null;

    /**
     * Only the first loadKey call sets this. loadToken cuts it into three 32-character pieces, so
     * it needs at least 96 characters.
     */
    private static String password = null;

    /**
     * Presets the cached flow XML so executeDirect never reads flow.xml from disk.
     */
    public static void loadXml(String xml) {
        cacheXml = xml;
    }

    /**
     * Ignoring default excludes makes json-lib also write the properties its default filter would
     * drop.
     */
    public static String execute(Element rootEl, boolean safe) {
        ExecuteResultBean<SyncData> result = executeDirect(rootEl, safe);
        JsonConfig config = new JsonConfig();
        config.setIgnoreDefaultExcludes(true);
        return JSONObject.fromObject(result, config).toString();
    }

    /**
     * Failure codes: 300 for failed authentication or a missing dataset, 101 for a bad flow path
     * or read error, 202 for unparsable XML, and 300 or 301 for execution and output errors.
     */
    public static ExecuteResultBean<SyncData> executeDirect(Element rootEl, boolean safe) {
        SyncRuntime runtime = new SyncRuntime();
        long start = System.currentTimeMillis();
        runtime.setStart(start);

        String flow = rootEl.attributeValue("flow");
        String requestId = rootEl.attributeValue("requestId");
        // Validation runs only when requestId is not blank. With safe false, a missing or rejected
        // id still runs, just with a null client code.
        String clientCode = StringUtils.isNotBlank(requestId) ? validate(requestId) : null;
        runtime.setCode(clientCode);
        if (safe && clientCode == null) {
            return format("客户端身份认证失败", 300, runtime);
        }

        //获取流程xml内容
        String baseDir = Configuration.getConfigValue(PUBLISH_DIR);
        if (cacheXml == null) {
            try {
                File xml = new File(baseDir, flow + File.separator + "flow.xml");
                // A null base directory becomes the empty path, which canonicalizes to the working
                // directory; new File(null, child) likewise resolves the child alone.
                File base = new File(baseDir == null ? "" : baseDir);
                // Stops a flow value such as "../other" from reaching a flow.xml whose canonical
                // path lies outside the publish directory.
                if (!isUnderDir(base, xml)) {
                    LOG.error("流程路径不在发布目录内: " + flow);
                    return format("流程信息错误", 101, runtime);
                }
                cacheXml = FileUtils.readFileToString(xml, "utf-8").toString();
            } catch (IOException e) {
                e.printStackTrace();
                LOG.error(e.getMessage(), e);
                return format("流程信息错误", 101, runtime);
            }
        }

        /**
         * 数据输入节点校验，存在两种：一种是http传输的数据，按name取文本内容；
         * 第二种为放入缓存的数据对象，key为键值
         */
        List<Element> metadatas = rootEl.selectNodes("./metadata");
        Map<String, String> metas = new HashMap<String, String>();
        String dataKey = null;
        // A metadata element without a key attribute is stored by its name, and a later element
        // with the same name overwrites the earlier one. When several carry a key, the last key
        // wins.
        for (Element ele : metadatas) {
            String name = ele.attributeValue("name");
            String key = ele.attributeValue("key");
            String text = ele.getTextTrim();
            if (key == null) metas.put(name, text);
            else dataKey = key;
        }

        Document doc = null;
        try {
            doc = DocumentHelper.parseText(cacheXml);
        } catch (DocumentException e) {
            e.printStackTrace();
            LOG.error(e.getMessage(), e);
            return format("同步服务参数解析错误", 202, runtime);
        }

        Element root = doc.getRootElement();
        List<Element> readsyncs = root.selectNodes("./operator[@nodeType='readsync']");
        // For each readsync operator, the text whose name matches its alias comes first. Otherwise
        // a "basketkey-<key>" reference is used if DataBasket holds that key. If the request sent
        // any metadata but none fits, the call fails. If it sent none, the operator is left
        // unchanged.
        for (Element read : readsyncs) {
            String alias = read.attributeValue("alias");
            String text = metas.get(alias);
            if (StringUtils.isNotBlank(text)) {
                Element parameter = DocumentHelper.createElement("parameter");
                parameter.addAttribute("key", "syncData");
                parameter.addAttribute("value", text);
                read.add(parameter);
            } else if (dataKey != null && DataBasket.contains(dataKey)) {
                Element parameter = DocumentHelper.createElement("parameter");
                parameter.addAttribute("key", "syncData");
                parameter.addAttribute("value", "basketkey-" + dataKey);
                read.add(parameter);
            } else if (metas.size() > 0 || dataKey != null) {
                // A null exception always maps to 300.
                int code = matchErrorCode(null);
                return format("未找到该数据集： " + alias, code, runtime);
            }
        }

        //强制设置
        root.addAttribute("syncTag", "true");
        root.addAttribute("flowIsView", "false");

        // Cache status parameters from publishing are dropped so that this run does not act on
        // them.
        List<Element> params = root.selectNodes("./parameter[@key='iscachesucess']");
        for (Element e : params) root.remove(e);
        params = root.selectNodes("./parameter[@key='cachestatus']");
        for (Element e : params) root.remove(e);

        //首次执行时初始化心跳客户端信息
        if (ReplyClient.getUrl() == null) {
            String projectName = root.attributeValue("projectName");
            String analyseName = root.attributeValue("analyseName");
            String syncName = root.attributeValue("syncName");
            String localPort = root.attributeValue("localPort");
            String userName = root.attributeValue("userName");
            String exeId = root.attributeValue("exeId");
            if (syncName == null) {
                syncName = ReplyClient.getId();
            }
            ReplyClient.setProjectName(projectName);
            ReplyClient.setAnalyseName(analyseName);
            ReplyClient.setSyncName(syncName);
            ReplyClient.setUserName(userName);
            ReplyClient.setExeId(exeId);
            ReplyClient.setLocalPort(localPort);
            List<Element> parameters  = root.selectNodes("./parameter[@key='log_service_url']");
            Element p = parameters.get(0);
            String url = p.attributeValue("value");
            url = url.replace("recordServer/log", "serviceReciver/heartbeat");
            ReplyClient.setUrl(url);
        }
        // These URLs are overwritten with "skip" only after the heartbeat URL has been read from
        // the log parameter above; doing it earlier would store "skip" as the heartbeat URL.
        List<Element> parameters  = root.selectNodes("./parameter[@key='log_service_url']");
        skipAttribute(parameters, null);
        parameters = root.selectNodes("./parameter[@key='status_service_url']");
        skipAttribute(parameters, null);
        parameters = root.selectNodes("./parameter[@key='insight_service_url']");
        skipAttribute(parameters, null);
        parameters = root.selectNodes("./parameter[@key='cacheType']");
        skipAttribute(parameters, "NONE");
        // When the flow has no cacheType parameter, one is added so that the run still goes
        // without caching.
        if (parameters.size() == 0) {
            Element ele = DocumentHelper.createElement("parameter");
            ele.addAttribute("key", "cacheType");
            ele.addAttribute("value", "NONE");
            root.add(ele);
        }

        ProcessImpl porcess = null;
        try {
            // rProcessExecute runs the modified root, and the loop below reads the output ports of
            // its activities.
            porcess = Executor.rProcessExecute(root);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error(e.getMessage(), e);
            int code = matchErrorCode(e);
            return format("同步服务执行错误. " + e.getClass().getName() + ": " + e.getMessage(), code, runtime);
        }

        List<NodeImpl> impls = porcess.getActivities();
        List<SyncData> outputs = new ArrayList<SyncData>();
        for (NodeImpl node : impls) {
            // Only syncoutput nodes are returned. Each node's first out port must hold a
            // MineDataSet, or the cast fails and the whole request fails.
            if ("syncoutput".equals(node.getNodeConfigId())) {
                List<String> outs = node.getOutPorts();
                String port = outs.get(0);
                Object data = node.getPortValue(port);
                try {
                    MineDataSet md = (MineDataSet) data;
                    Object dataset = md.getData();
                    List<Map<String, Object>> list = DataDocker.fit(dataset);

                    SyncData sData = new SyncData();
                    sData.setName(node.getNodeLabel());
                    sData.setRows(list);
                    sData.setCount(DataDocker.count(dataset));
                    sData.setColumns(DataDocker.columns(dataset));
                    outputs.add(sData);
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                    int code = matchErrorCode(e);
                    return format("数据返回错误, 无数据返回. " + e.getMessage(), code, runtime);
                }
            }
        }

        // The success count rises only after every output has been turned into SyncData.
        ReplyClient.incrementSuccess();
        return format(outputs, runtime);
    }

    /**
     * Both paths are canonical, so ".." and symbolic links are resolved first. The trailing
     * separator keeps base "/pub" from matching "/pub2/flow.xml".
     */
    private static boolean isUnderDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * The exact class is compared, so a subclass of NumberFormatException still gets 300.
     */
    private static int matchErrorCode(Exception e) {
        if (e != null && e.getClass() == NumberFormatException.class) return 301;
        return 300;
    }

    /**
     * Success result: status FINISHED, and the runtime is recorded with result 1.
     */
    public static ExecuteResultBean<SyncData> format(List<SyncData> list, SyncRuntime runtime) {
        ExecuteResultBean<SyncData> result = new ExecuteResultBean<SyncData>();
        result.setResult(list);
        result.setStatus("FINISHED");
        runtime.setEnd(System.currentTimeMillis());
        runtime.setResult(1);
        ReplyClient.record(runtime);
        return result;
    }

    /**
     * Failure result: status FAILED with message and code, and the runtime is recorded with result
     * 0.
     */
    public static ExecuteResultBean<SyncData> format(String error, int code, SyncRuntime runtime) {
        ExecuteResultBean<SyncData> result = new ExecuteResultBean<SyncData>();
        result.setStatus("FAILED");
        result.setError(error);
        result.setCode(code);
        runtime.setEnd(System.currentTimeMillis());
        runtime.setResult(0);
        ReplyClient.record(runtime);
        return result;
    }

    /**
     * Sets the value attribute of every given element to value, or to "skip" when value is null.
     * Each element must have a value attribute.
     */
    public static void skipAttribute(List<Element> parameters, String value) {
        for (Element p : parameters) {
            Attribute attr = p.attribute("value");
            attr.setValue(value == null ? "skip" : value);
        }
    }

    /**
     * Reads the token from the classpath resource tempo.sync.dat. Any failure is printed and
     * swallowed, so the client table keeps its earlier contents.
     */
    public static void loadKey(String key) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        if (password == null) password = key;
        InputStream in = null;
        try {
            in = SyncExcutor.class.getResourceAsStream("/tempo.sync.dat");
            String en = FileUtils.readInputStream(in, "utf-8").toString();
            loadToken(en);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The three 32-character slices of password are passed to Des.strDec, and the decrypted JSON
     * array becomes the client table. An unchanged MD5 returns early, and a duplicate client code
     * keeps the last entry.
     */
    public static void loadToken(String token) {
        String id = password.substring(0, 32);
        String flowId = password.substring(32, 64);
        String tmp = password.substring(64, 96);

        String md5 = MD5.get(token);
        if (md5.equals(keyMd5)) return;

        keyMd5 = md5;
        LOG.warn("Key md5 has changed.");
        String de = Des.strDec(token, id, flowId, tmp);
        JSONArray array = JSONArray.fromObject(de);
        keys.clear();
        for (int i = 0; i < array.size(); i++) {
            JSONObject jo = array.getJSONObject(i);
            ApiCode apiCode = (ApiCode) JSONObject.toBean(jo, ApiCode.class);
            keys.put(apiCode.getClientCode(), apiCode);
        }
    }

    /**
     * The decoded text is split on '#': "abc#xyz" gives client "abc" and secret "xyz". The client
     * code is returned only when "abc" exists and "xyz" equals its skCode; otherwise the result is
     * null.
     */
    protected static String validate(String requestId) {
        byte[] bytes = Base64.decodeBase64(requestId);
        try {
            String ids = new String(bytes, "utf-8");
            String[] codes = ids.split("#");
            LOG.info(codes[0]);
            ApiCode ac = keys.get(codes[0]);
            if (ac != null && codes.length > 1 && codes[1].equals(ac.getSkCode())) return ac.getClientCode();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the text before '@' in the runtime name as the PID and writes it to flowDir/.socket.
     * Nothing is written when '@' is missing or comes first.
     */
    public static void savePid(String flowDir) {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int pos = name.indexOf("@");
        String pid = null;
        if (pos > 0) pid = name.substring(0, pos);
        if (pid != null) {
            File pidFile = new File(flowDir, ".socket");
            ScriptCommUtil.save(pid, pidFile);
            LOG.info("当前服务进程PID保存成功：" + pid + ", 位置：" + pidFile);
        }
    }
}
