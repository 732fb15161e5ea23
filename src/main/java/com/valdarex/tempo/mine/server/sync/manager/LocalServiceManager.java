package com.valdarex.tempo.mine.server.sync.manager;

import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.server.sync.em.SyncType;
import com.valdarex.tempo.mine.server.sync.model.HeartBody;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.spark.launcher.JavaModuleOptions;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Runs a published service as a child JVM on this machine (SYNC_ON_LOCAL): NettyThriftHttpd, or
 * KafkaStreamServer for a flow with one readkafka operator, with Spark in local mode. The child's
 * classpath starts with the service's etc folder, so it reads its own mine-sync-server.properties
 * (port, Spark master, warehouse) and tempo.sync.dat.
 */
public class LocalServiceManager extends ServiceManager {
    private static final Logger LOG = Logger.getLogger(LocalServiceManager.class);

    protected LocalServiceManager() {
    }

    /**
     * params: "cpu" (Spark local threads, default 2) and "mem" (heap in GB, default 2).
     */
    @Override
    public void start(String id, String name, String host, String port, String key, Map<String, Object> params) {
        File flowBaseDir = new File(ServiceManager.getPublishDir(), id);
        File flowXml = new File(flowBaseDir, "flow.xml");
        File warehouse = new File(flowBaseDir, "warehouse");
        warehouse.mkdirs();
        int cpuValue = parse(params.get("cpu"), 2);
        int memValue = parse(params.get("mem"), 2);
        try {
            Document doc = DocumentHelper.parseText(ScriptCommUtil.read(flowXml.getAbsolutePath()));
            Element root = doc.getRootElement();
            String mainClass = root.selectNodes("./operator[@nodeType='readkafka']").size() == 1
                    ? "com.valdarex.tempo.mine.server.stream.KafkaStreamServer"
                    : "com.valdarex.tempo.mine.server.sync.netty.NettyThriftHttpd";

            Map<String, String> param = new HashMap<String, String>();
            param.put("tempo_mine_service_masters", host + ":" + port);
            param.put("spark.master", "local[" + cpuValue + "]");
            param.put("spark.warehouse", warehouse.getAbsolutePath());
            etcGenerator(flowBaseDir, param);

            List<String> cmds = new ArrayList<String>();
            cmds.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            cmds.addAll(Arrays.asList(JavaModuleOptions.defaultModuleOptions().split(" ")));
            cmds.add("-Xmx" + memValue + "g");
            cmds.add("-Dfile.encoding=utf-8");
            cmds.add("-cp");
            cmds.add(new File(flowBaseDir, "etc").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"));
            cmds.add(mainClass);
            cmds.add(flowXml.getAbsolutePath());
            cmds.add(key);
            final Process process = newProcess(cmds, flowBaseDir, new File(flowBaseDir, "logs")).start();

            final HeartBody body = new HeartBody();
            body.setId(id);
            body.setName(root.attributeValue("syncName") == null ? name : root.attributeValue("syncName"));
            body.setProjectName(root.attributeValue("projectName"));
            body.setAnalyseName(root.attributeValue("analyseName"));
            body.setExeId(root.attributeValue("exeId"));
            body.setUserCode(root.attributeValue("userCode"));
            body.setUserName(root.attributeValue("userName"));
            body.setKey(key);
            body.setType(SyncType.SYNC_ON_LOCAL);
            body.setProcess(process);
            Thread waiter = new Thread("同步服务:" + name) {
                @Override
                public void run() {
                    try {
                        int code = process.waitFor();
                        LOG.info("Service " + id + " exited with " + code);
                    } catch (InterruptedException e) {
                        process.destroy();
                    }
                    // A restarted service registers a new body under the same id: keep that one.
                    if (ServiceManager.monitor(id) == body) {
                        ServiceManager.unRegister(id);
                    }
                }
            };
            waiter.setDaemon(true);
            body.setThread(waiter);
            ServiceManager.register(id, body);
            waiter.start();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void stop(String id, String host, String port) {
        ServiceManager.stopClient(id);
    }

    @Override
    public boolean test(String id, String host, String port) {
        return ServiceManager.isLive(id, host, port);
    }

    @Override
    public boolean isListen(String id, String host, String port) {
        return ServiceManager.isLive(id, host, port);
    }

    private static int parse(Object value, int defaultValue) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
