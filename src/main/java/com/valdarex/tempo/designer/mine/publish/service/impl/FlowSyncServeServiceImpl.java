/*
 * Hosts published flow services on the local machine and keeps their stored records up to date.
 * checkServeType classifies a flow as stream, sync or async, and saveLocal picks a free port and
 * builds the service directory under ServiceManager.getPublishDir() keyed by service id. saveLocal
 * must run before zipFlowXmlAndModel, because the zip reads the flow.xml and models folder that
 * saveLocal writes there. deleteLocal stops the runtime client and removes the HDFS and local
 * artifacts. updateVisitCount and updateLogs add call results to the success and failed counters
 * stored through the DAOs.
 */
package com.valdarex.tempo.designer.mine.publish.service.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishObjectDao;
import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishServiceDao;
import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishServiceLogDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishObject;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceLog;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowSyncServeService;
import com.valdarex.tempo.designer.mine.utils.CodeMaker;
import com.valdarex.tempo.designer.mine.utils.FileWriter;
import com.valdarex.tempo.designer.mine.utils.FlowCopyUtil;
import com.valdarex.tempo.designer.mine.utils.FlowXMLUtil;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.diagram.FlowDiagram;
import com.valdarex.tempo.mine.base.diagram.IDiagramWalker;
import com.valdarex.tempo.mine.base.diagram.IWalkCondition;
import com.valdarex.tempo.mine.base.utils.GzipUtils;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.mine.server.sync.em.SyncStatus;
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager;
import com.valdarex.tempo.mine.server.sync.model.CountDelta;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowSyncServeServiceImpl implements IFlowSyncServeService {

    private static Logger LOG = Logger.getLogger(FlowSyncServeServiceImpl.class);

    @Autowired
    private IFlowPublishObjectDao flowPublishobjectDao;
    @Autowired
    private IFlowPublishServiceDao flowPublishServiceDao;
    @Autowired
    private IFlowPublishServiceService flowPublishServiceService;
    @Autowired
    private IFlowPublishServiceLogDao logDao;

    @Override
    public Map<String, Object> checkServeType(FlowPublishService service) {
        String flowId = service.getFlowid();
        FlowPublishObject flow = flowPublishobjectDao.get(flowId);
        String content = flow.getContent();
        Map<String, Object> mapSync = FlowXMLUtil.isSync(content);
        boolean isSync = (boolean) mapSync.get("isSync");

        Map<String, Object> mapStream = FlowXMLUtil.isStream(content);
        boolean isStream = (boolean) mapStream.get("isStream");

        if(isStream) {
            service.setType("stream");
            return mapStream;
        } else if (isSync) {
            service.setType("sync");
            return mapSync;
        } else {
            service.setType("async");
            return new HashMap<String, Object>();
        }
    }

    @Override
    public void saveLocal(FlowPublishService service) {
        String rootDir = ServiceManager.getPublishDir();
        final String publishPort = Configuration.getConfigValue("tempo_mine_publish_port");
        String localIp = Configuration.getConfigValue("tempo_mine_local_ip");
        // A blank configured IP falls back to loopback, so the service is then reachable only from
        // this machine.
        if (StringUtils.isBlank(localIp)) {
            localIp = "127.0.0.1";
            LOG.error("`tempo_mine_local_ip` is not found, use default loopback: " + localIp);
        }
        // A missing or non-numeric tempo_mine_publish_port throws NumberFormatException before any
        // directory is created.
        int port = Integer.parseInt(publishPort);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("themeId", service.getThemeId());

        final List<FlowPublishService> grid = flowPublishServiceDao.list();
        // The chosen port skips every port already recorded on a stored service, not only ports
        // that are busy at the OS level.
        port = electedPort(grid, port);
        service.setServiceHost(localIp);
        service.setServicePort(String.valueOf(port));

        String flowId = service.getFlowid();
        FlowPublishObject flow = flowPublishobjectDao.get(flowId);
        String content = flow.getContent();
        final FlowDiagram<String> diagram = new FlowDiagram<String>(content);
        final Element root = diagram.getRootElement();
        root.addAttribute("syncName", service.getName());
        // Only the first masterType parameter is read. A flow without one throws
        // IndexOutOfBoundsException here, before the directories are made.
        final Element masterEle = (Element) root.selectNodes("./parameter[@key='masterType']").get(0);
        final String masterType = masterEle.attributeValue("value");
        File flowBaseDir = new File(rootDir, service.getId());
        // mkdirs creates any missing parents of the service folder, so plain mkdir is enough for
        // its four subfolders.
        flowBaseDir.mkdirs();
        File logsDir = new File(flowBaseDir, "logs");
        logsDir.mkdir();
        File etcDir = new File(flowBaseDir, "etc");
        etcDir.mkdir();
        final File modelsDir = new File(flowBaseDir, "models");
        modelsDir.mkdir();
        File warehouseDir = new File(flowBaseDir, "warehouse");
        warehouseDir.mkdir();
        // The walker rewrites every readmodel operator under the element it is handed. Its empty
        // return value is not used.
        diagram.search(0, new IWalkCondition<String>() {
            @Override
            public boolean confirm(Set<String> sets) {
                return false;
            }
        }, new IDiagramWalker<String>() {

            @Override
            public String find(Element element) {
                List<Element> nodes = element.selectNodes("./operator[@nodeType='readmodel']");

                for (Element ele : nodes) {
                    List<Element> parameters = ele.selectNodes("./parameter[@key='modelSaveRootPath']");
                    // Only the first modelSaveRootPath parameter is used. An operator without one
                    // throws IndexOutOfBoundsException.
                    Element rootPathEle = parameters.get(0);

                    String nodeId = ele.attributeValue("eid");
                    Attribute valueAttr = rootPathEle.attribute("value");
                    String modelSaveRootPath = valueAttr.getValue();
                    File localModelPath = new File(modelsDir, nodeId);
                    localModelPath.mkdirs();

                    // 拷贝远端的模型文件到本地
                    FlowCopyUtil.copyModelToLocal(localModelPath, masterType,modelSaveRootPath);

                    // The directory already exists at this point, so its URI ends with a slash,
                    // for example file:/pub/s1/models/n3/. This local URI replaces the remote
                    // path.
                    valueAttr.setValue(localModelPath.toURI().toString());
                }

                return "";
            }
        });
        // The saved XML carries the syncName attribute and the local model URIs, and
        // zipFlowXmlAndModel later reads exactly this file.
        String latestContent = diagram.getRootElement().asXML();
        File flowFile = new File(flowBaseDir, "flow.xml");
        ScriptCommUtil.save(latestContent, flowFile);
    }

    /**
     * Tries at most 100 ports, counting upward from the configured one. A port counts as free when
     * it is not stored on any service and a ServerSocket can bind to it and close again. Example:
     * base 9000 with stored ports {"9000","9001"} skips 9000 and 9001, then binds 9002 and returns
     * it on the third attempt. Skipped and failed ports both use up an attempt.
     */
    private int electedPort(List<FlowPublishService> grid, int port) {
        final Set<String> ports = new HashSet<String>();
        for (Object s : grid) {
            FlowPublishService service = (FlowPublishService) s;
            ports.add(service.getServicePort());
        }

        // if our range met issue, we should take more steps
        int counter = 0;
        while (counter < 100) {
            counter++;
            // Ports are compared as strings, so the check only matches stored values written the
            // way String.valueOf writes them.
            if (ports.contains(String.valueOf(port))) {
                port++;
                continue;
            }
            try {
                ServerSocket socket = new ServerSocket(port);
                socket.close();
                return port;
            } catch (IOException e) {
                LOG.error("Failed to bind port on : " + port);
                port++;
            }
        }
        // 100 times no success
        throw new RuntimeException("Try to bind port for 100 times, buf not find the port.");
    }

    @Override
    public FlowPublishService get(String id) {
        return this.flowPublishServiceDao.get(id);
    }

    @Override
    public void deleteLocal(String id) {
        FlowPublishService service = flowPublishServiceDao.get(id);
        String rootDir = ServiceManager.getPublishDir();
        File flowBaseDir = new File(rootDir, service.getId());
        // A service whose runtime status is anything other than NONE is stopped before its files
        // are removed.
        if (!ServiceManager.query(id).equals(SyncStatus.NONE)) {
            ServiceManager.stopClient(id);
        }
        if("stream".equals(service.getType())){
            ServiceManager.stopClient(id);
        }
        final String modelPath = HdfsUtil.getFsdefaultFS() + Configuration.getConfigValue("tempo_mine_hdfs_model_path");
        String syncServiceModelPath = modelPath + "/syncservicemodels/" + id;
        try {
            // A failed HDFS delete is only printed, and the local folder is still removed
            // afterwards.
            HdfsUtil.deleteFileByDirectory(syncServiceModelPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (flowBaseDir.exists()) {
            ScriptCommUtil.deleteFile(flowBaseDir);
        }
    }

    @Override
    public Map<String, Object> getFlowMeta(String id) {
        FlowPublishService service = flowPublishServiceDao.get(id);
        String flowId = service.getFlowid();
        FlowPublishObject flow = flowPublishobjectDao.get(flowId);
        String content = flow.getContent();
        Map<String, Object> meta = FlowXMLUtil.findSyncMeta(content);
        return meta;
    }

    @Override
    public void updateLocalToken(String serviceId) {
        // Tokens are pushed only to a live service. The auth list is sent as its JSON-array text.
        if (!ServiceManager.isLive(serviceId, null, null)) {
            LOG.warn("Do not need to update tokens");
            return;
        }
        List<TempoApiCodeInfo> list = flowPublishServiceService.getServiceAuths(serviceId);
        String encrypt = JSONArray.fromObject(list).toString();
        ServiceManager.getManager(null).saveAuth(serviceId, null, encrypt);
    }

    @Override
    public void updateResultType(String serviceId) {
        this.flowPublishServiceDao.updateResultType(serviceId);
    }

    @Override
    public void updateVisitCount(CountDelta count) {
        FlowPublishService service = this.flowPublishServiceDao.get(count.getId());
        if (count.getSuccessDelta() > 0 && service.getSuccessCount() != null) {
            service.setSuccessCount(service.getSuccessCount() + (int) count.getSuccessDelta());
        } else if (count.getSuccessDelta() > 0) {
            service.setSuccessCount((int) count.getSuccessDelta());
        }
        if (count.getFailedDelta() > 0 && service.getFailedCount() != null) {
            service.setFailedCount(service.getFailedCount() + (int) count.getFailedDelta());
        } else if (count.getFailedDelta() > 0) {
            service.setFailedCount((int) count.getFailedDelta());
        }

        if (count.getSuccessDelta() > 0 || count.getFailedDelta() > 0) {
            this.flowPublishServiceDao.update(service);
        }

    }

    @Override
    public String zipFlowXmlAndModel(String id) {
        // 服务的对象
        FlowPublishService service = flowPublishServiceDao.get(id);
        // 需要压缩的目标
        String resource = ScriptCommUtil.getPath(id);
        // 压缩后的文件地址
        String resourceZip = ScriptCommUtil.getPath(FileWriter.dealName(service.getName()) + ".zip");
        // 转换成文件
        File resourceFile = new File(resource);
        if (!resourceFile.exists()) {
            resourceFile.mkdir();
        }

        String rootDir = ServiceManager.getPublishDir();
        // 本地接口所在的目录
        File flowDir = new File(rootDir, id);
        // 本地接口的配置文件
        File flowXml = new File(flowDir, "flow.xml");
        // 配置文件的字符串
        String content = ScriptCommUtil.read(flowXml.getAbsolutePath());
        // 图形化工具的工具类
        FlowDiagram<String> diagram = new FlowDiagram<String>(content);
        // 获取根节点
        Element root = diagram.getRootElement();
        // 获取所有的读模型算子
        List<Element> nodes = root.selectNodes("./operator[@nodeType='readmodel']");
        // 进行循环
        for (Element ele : nodes) {
            //获取算子下面的modelSaveRootPath参数
            List<Element> parameters = ele.selectNodes("./parameter[@key='modelSaveRootPath']");
            Element rootPathEle = parameters.get(0);
            //获取当前算子的eid
            String nodeId = ele.attributeValue("eid");
            Attribute valueAttr = rootPathEle.attribute("value");
            //将modelSaveRootPath的值修改为当前服务地址下的对应算子id路径
            valueAttr.setValue("<MODEL_LOCAL_PATH>/" + id + "/models/" + nodeId);
        }
        // 获取修改完成后的string
        String resFlowXml = root.asXML();
        // 压缩部分 首先是接口部分
        File resFlowXmlFile = new File(resourceFile, "flow.xml");
        // 保存到指定的位置
        ScriptCommUtil.save(resFlowXml, resFlowXmlFile);
        //获取接口的预测本地模型所在的位置
        File modelsDir = new File(flowDir, "models");
        //判断下模型文件夹下是否存在内容
        if (modelsDir.list().length > 0) {
            // 生成模型所在的地址
            File destModelDir = new File(resourceFile, "models");
            try {
                // 将模型文件放入到这个位置
                ScriptCommUtil.copyDir(modelsDir.getAbsolutePath(), destModelDir.getAbsolutePath());
            } catch (IOException e) {
                // The temporary folder is removed before rethrowing, so a failed copy leaves no
                // partial package behind.
                ScriptCommUtil.deleteFile(resourceFile);
                throw new RuntimeException("Failed to copy models of service " + id, e);
            }
        }
        // 获取接口的参数
        Map<String, Object> meta = getFlowMeta(id);
        // 获取接口的输出
        Map<String, Object> metadata = (Map<String, Object>) meta.get("metadata");
        // 接下来对属性部分进行分解
        List<com.valdarex.tempo.mine.operator.datameta.Attribute> columns = new ArrayList<>();
        // 对属性进行循环
        for (int i = 0; i < metadata.size(); i++) {
            // 属性的值通过|进行切分
            String param = (String) metadata.get(String.valueOf(i));
            // Each entry needs at least four pipe-separated fields, for example "a|b|c|d", which
            // become the four Attribute arguments, followed by the column index i.
            String[] f = param.split("\\|");
            com.valdarex.tempo.mine.operator.datameta.Attribute a = new com.valdarex.tempo.mine.operator.datameta.Attribute(f[0],
                    f[1], f[2], f[3], i);
            // 属性的输出添加到list中
            columns.add(a);
        }
        // 需要使用的模型参数
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("name", meta.get("name"));
        param.put("columns", columns);
        param.put("service", service);
        // The template receives the flow name, the parsed columns and the service record.
        String code = CodeMaker.process("/mine/publish/view/sync-local-code.ftl", param);
        File codeFile = new File(resourceFile, "LocalClientTest.java");
        ScriptCommUtil.save(code, codeFile);
        ZipUtil.zip(resource, resourceZip, "tempo");
        // 删除无用文件
        ScriptCommUtil.deleteFile(resourceFile);
        return resourceZip;
    }

    @Override
    public void updateLogs(String id, String logs) {
        FlowPublishService service = flowPublishServiceDao.get(id);
        try {
            logs = GzipUtils.unmarkCompressed(logs);
            JSONArray arr = JSONArray.fromObject(logs);
            if (arr.size() > 0) {
                int success = 0;
                int failed = 0;
                List<FlowPublishServiceLog> parsed = new ArrayList<FlowPublishServiceLog>();
                for (Object o : arr) {
                    JSONObject json = (JSONObject) o;
                    // getLong throws when a field is missing, and all records are parsed before
                    // any is saved, so one malformed record stops the whole batch with nothing
                    // stored.
                    long start = json.getLong("start");
                    long end = json.getLong("end");
                    // Example: start 1000 and end 1250 give spendTime 250 and runTime Date(1000).
                    long spend = end - start;
                    FlowPublishServiceLog log = new FlowPublishServiceLog();
                    log.setClient(json.getString("code"));
                    log.setServiceId(id);
                    log.setType(service.getType());
                    log.setSpendTime(spend);
                    log.setRunTime(new Date(start));
                    log.setId(IDGenerator.getUUID());
                    log.setRunResult(json.getInt("result"));
                    parsed.add(log);
                    // Only a result of 1 counts as success; every other value counts as a failure.
                    if (log.getRunResult() == 1) {
                        success++;
                    } else {
                        failed++;
                    }
                }
                for (FlowPublishServiceLog log : parsed) {
                    // Rows are saved one at a time before the counters change, so a failure
                    // partway through keeps the earlier rows without updating the counts.
                    logDao.save(log);
                }
                if (success > 0) {
                    int total = service.getSuccessCount() == null ? 0 : service.getSuccessCount();
                    service.setSuccessCount(total + success);
                }
                if (failed > 0) {
                    final int total = service.getFailedCount() == null ? 0 : service.getFailedCount();
                    service.setFailedCount(total + failed);
                }
                if (success > 0 || failed > 0) {
                    flowPublishServiceDao.update(service);
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
