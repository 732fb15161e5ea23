/*
 * Runs flow nodes and reports their progress to outside services through one shared variables map.
 * executeNode makes the given node current and runs its behavior, sending any throwable to
 * terminal, which reports the failure, may stop the system, and rethrows. log, status and insight
 * read their target URLs from the variables, throw a dedicated exception when one is null or
 * blank, and send nothing when it equals "skip". Port values, timing, insight nodes and one
 * delayed log entry are kept as state of this execution.
 */
package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.MineSystem;
import com.valdarex.tempo.mine.operator.Node;
import com.valdarex.tempo.mine.operator.exception.FlowExecuteError;
import com.valdarex.tempo.mine.operator.exception.InsightServiceURLNotSetException;
import com.valdarex.tempo.mine.operator.exception.LogServiceUrlNotSetException;
import com.valdarex.tempo.mine.operator.exception.ProcessAbortedException;
import com.valdarex.tempo.mine.operator.exception.StatusServiceURLNotSetException;
import com.valdarex.tempo.mine.operator.insight.InsightData;
import com.valdarex.tempo.mine.operator.insight.InsightNode;
import com.valdarex.tempo.mine.operator.utils.FlowUtil;
import com.valdarex.tempo.mine.operator.utils.MineExceptionHandler;
import com.valdarex.tempo.mine.operator.utils.ResultException;
import com.valdarex.tempo.mine.operator.utils.WriteMessageUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExecutionImpl implements Execution {
    private static Logger logger = Logger.getLogger(ExecutionImpl.class);
    /**
     * URL value that turns sending off: log and status then return false, while insight returns
     * true.
     */
    public static final String WRITE_BACK_SKIP_SIGN = "skip";
    /**
     * Shared context; keys read here include exeId, appId, appName, pId, analyseId, locale,
     * syncTag, cycleLabel, flowParams and the three service URLs.
     */
    private Map<String, Object> variables;
    private Date startTime;
    private Date endTime;
    private Map<String, Object> inputPortValue;
    private Map<String, Object> outPortValue;
    private String processName;
    private Map<String, Object> processInsightData;

    public ExecutionImpl() {

    }

    /**
     * Holds at most one pending log entry; each delayLog call overwrites every field of the
     * previous one.
     */
    private Map<String, Object> delay = new HashMap<String, Object>();

    /**
     * Node being run; logException and log(String) use its id as the log entry id.
     */
    NodeImpl currentactivity;

    /**
     * Creates the map on first use so addVariable, log and status never work on null.
     */
    private Map<String, Object> getVariables() {
        if (variables == null) {
            variables = new HashMap<String, Object>();
        }
        return variables;
    }

    @Override
    public Node getActivity() {
        return currentactivity;
    }

    @Override
    public void setActivity(Node node) {
        currentactivity = (NodeImpl) node;
    }

    @Override
    public void executeNode(Node activity) throws Exception {
        try {
            currentactivity = ((NodeImpl) activity);
            currentactivity.getActivityBehavior().executeBehavior(this);
        } catch (ProcessAbortedException e) {
            terminal(e);
        } catch (Exception e) {
            terminal(e);
        } catch (Error e) {
            // Errors are wrapped in FlowExecuteError so terminal, which takes only Exception,
            // handles them like any other failure.
            terminal(new FlowExecuteError(e, e.getClass()));
        }
    }

    /**
     * Always rethrows the given exception. A non-empty out-port map marks the failure as coming
     * from an inner flow, so only a local error line is written; otherwise the failure goes to the
     * log service, status becomes FAILED, and MineSystem.exit runs with force true when syncTag is
     * null or blank. If the log or status URL is unset, that exception propagates instead of e.
     */
    public void terminal(Exception e) throws Exception {
        Map<String, Object> outParam = this.getOutPortValue();

        e.printStackTrace();
        if (null != outParam && outParam.size() > 0) {
            logger.error("Exception in inner flow task");
        } else {
            logException(e);
            this.status("FAILED");
            logger.error(e.getMessage(), e);
            String tag = (String) this.getVariable("syncTag");
            boolean force = !StringUtils.isNotBlank(tag);
            MineSystem.exit(force);
        }
        throw e;
    }

    /**
     * MineExceptionHandler turns the throwable into a message, code and param map, which are
     * logged as FAILED against the current node.
     */
    public void logException(Throwable e) throws LogServiceUrlNotSetException {
        ResultException result = MineExceptionHandler.process(e);
        this.log(currentactivity.getId(), result.getMessage(), result.getCode(), "FAILED",
                result.getParam());
    }

    @Override
    public Object getVariable(String key) {
        return variables.get(key);
    }

    @Override
    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    @Override
    public void addVariable(String variableKey, String variableValue) {
        this.getVariables().put(variableKey, variableValue);
    }

    @Override
    public boolean log(String id, String message, String status) throws LogServiceUrlNotSetException {
        return log(id, message, status, null);
    }

    @Override
    public boolean log(String id, String message, String status, Map<String, String> param)
            throws LogServiceUrlNotSetException {
        return log(id, message, null, status, param);
    }

    /**
     * Builds one JSON log line and posts it with the base params. isNeedExcute defaults to "true":
     * param null gives "true", param without the key gives "true", param with isNeedExcute "false"
     * gives "false". Returns the result of WriteMessageUtils.log, or false when the URL is "skip".
     */
    @Override
    public boolean log(String id, String message, String code, String status, Map<String, String> param)
            throws LogServiceUrlNotSetException {
        Map<String, Object> paramsContext = getVariables();
        Map<String, Object> params = getBaseParams(paramsContext);
        StringBuffer sb = new StringBuffer("");
        JSONObject o = new JSONObject();
        o.put("id", id);
        DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        o.put("time", formater.format(new Date()));
        o.put("text", message);
        o.put("status", status);
        o.put("code", code);
        o.put("isNeedExcute",
                param == null ? "true" : (param.get("isNeedExcute") == null ? "true" : param.get("isNeedExcute")));

        sb.append(o.toString());
        // The param map is also sent as its own JSON string beside the message line.
        params.put("param", JSONObject.fromObject(param).toString());
        params.put("message", sb.toString());
        params.put("time", System.currentTimeMillis());
        params.put("analyseId", this.getVariable("analyseId"));
        params.put("locale", this.getVariable("locale"));

        Object logUrl = this.getVariable("log_service_url");
        if (null == logUrl || logUrl.toString().trim().equals("")) {
            throw new LogServiceUrlNotSetException("log_service_url");
        }
        if (!logUrl.equals(WRITE_BACK_SKIP_SIGN)) {
            return WriteMessageUtils.log(params, logUrl.toString());
        } else {
            return false;
        }
    }

    @Override
    public boolean log(String message) throws LogServiceUrlNotSetException {
        return log(currentactivity.getId(), message, "RUNNING");
    }

    /**
     * Posts a status such as FAILED, with time and timemilsec each taken from the current epoch
     * milliseconds; URL rules match those of log.
     */
    @Override
    public boolean status(String status) throws StatusServiceURLNotSetException {
        Map<String, Object> paramsContext = getVariables();
        Map<String, Object> params = getBaseParams(paramsContext);
        params.put("status", status);
        params.put("time", System.currentTimeMillis());
        params.put("timemilsec", System.currentTimeMillis());
        params.put("analyseId", this.getVariable("analyseId"));

        Object statusUrl = this.getVariable("status_service_url");
        if (null == statusUrl || statusUrl.toString().trim().equals("")) {
            throw new StatusServiceURLNotSetException("status_service_url");
        }
        if (!statusUrl.equals(WRITE_BACK_SKIP_SIGN)) {
            return WriteMessageUtils.status(params, statusUrl.toString());
        } else {
            return false;
        }
    }

    /**
     * Common fields for log and status messages: exeId is always put, even when null; appId and
     * appName only when present; pId is copied under both flowSheetId and flowId.
     */
    private Map<String, Object> getBaseParams(Map<String, Object> paramsContext) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("exeId", paramsContext.get("exeId"));
        Object appId = paramsContext.get("appId");
        if (appId != null) {
            params.put("appId", appId);
        }
        Object appName = paramsContext.get("appName");
        if (appName != null) {
            params.put("appName", appName);
        }
        Object pId = this.getVariable("pId");
        if (pId != null) {
            params.put("flowSheetId", pId);
            params.put("flowId", pId);
        }
        return params;
    }

    @Override
    public void setStartTime(Date currentTime) {
        this.startTime = currentTime;
    }

    @Override
    public void setEndTime(Date currentTime) {
        this.endTime = currentTime;
    }

    @Override
    public long getExecuteDuration() {
        // Example: start at 1000 ms and end at 3500 ms gives 2500; if either time is unset the
        // result is 0.
        if ((startTime != null) && (endTime != null)) {
            return endTime.getTime() - startTime.getTime();
        } else {
            return 0;
        }
    }

    /**
     * Collected insight nodes; getInsightNodes returns this list itself, not a copy.
     */
    private List<InsightNode> nodelist = new LinkedList<InsightNode>();

    @Override
    public void addInsightNode(InsightNode info) {
        nodelist.add(info);
    }

    @Override
    public List<InsightNode> getInsightNodes() {
        return nodelist;
    }

    /**
     * Sends one record per InsightData of the node. Each record's time is shifted by one second
     * per position, so three datas stamped T become T, T+1000 ms and T+2000 ms, and a null time
     * starts from now. The shifted time, the node type and the config id are written back into
     * each data object. The URL check comes before the skip check, so an unset URL throws even
     * when sending would be skipped.
     */
    @Override
    public boolean insight(InsightNode node) throws InsightServiceURLNotSetException {

        Map<String, Object> varibles = this.getVariables();

        String insightUrl = (String) varibles.get("insight_service_url");
        if (insightUrl == null || insightUrl.toString().trim().equals("")) {
            throw new InsightServiceURLNotSetException("insight_service_url");
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (insightUrl.equals(WRITE_BACK_SKIP_SIGN)) {
            return true;
        }

        int i = 0;
        for (InsightData iData : node.getDatas()) {
            Date date = iData.getLastUpdated();
            if (null == date) {
                date = new Date();
            }
            long time = date.getTime();
            time = time + 1000 * i;
            Date newDate = new Date(time);

            iData.setLastUpdated(newDate);
            iData.setType(node.getType());
            iData.setNodeConfigId(node.getNodeConfigId());
            Map<String, Object> param = new HashMap<String, Object>();
            // With a cycleLabel variable and a config id other than PROCESS, the label is split on
            // '-': for "A-B" the record id ends in "-B" and the cycle label becomes "A". Other
            // records use analyseId-pid-nodeId-port as id.
            if (this.getVariable("cycleLabel") != null && !iData.getNodeConfigId().equals("PROCESS")) {
                String cycleLabel = String.valueOf(this.getVariable("cycleLabel"));
                String[] cycleList = cycleLabel.split("\\-");
                param.put("id", node.getAnalyseId() + "-" + node.getPid() + "-" + node.getId() + "-" + iData.getPort()
                        + "-" + cycleList[1]);
                param.put("cycleLabel", cycleList[0]);
                iData.setCycleLabel(cycleList[0]);
            } else {
                param.put("id", node.getAnalyseId() + "-" + node.getPid() + "-" + node.getId() + "-" + iData.getPort());
            }

            // Serialized after time, type, config id and cycle label are set, so info carries the
            // updated values.
            String json = FlowUtil.zip(iData);

            param.put("analyseId", node.getAnalyseId());
            param.put("pid", node.getPid());
            param.put("type", iData.getType());
            param.put("info", json);
            param.put("nodeId", node.getId());
            param.put("nodeType", node.getCategory());
            param.put("nodeLabel", node.getNodeLabel());
            param.put("nodeConfigId", iData.getNodeConfigId());
            param.put("subProcessNodeId", iData.getSubProcessNodeId());
            param.put("port", iData.getPort());
            param.put("lastUpdated", dateFormat.format(iData.getLastUpdated()));
            param.put("portType", iData.getPortType());
            param.put("portLabel", iData.getPortLabel());
            param.put("locType", iData.getLocType());
            WriteMessageUtils.writeRecord(param, insightUrl);

            i++;
        }

        return true;
    }

    @Override
    public Map<String, Object> getInputPortValue() {
        return inputPortValue;
    }

    /**
     * Merges into the existing map instead of replacing it; null input leaves the contents
     * unchanged but still creates the map. getInputPortValue returns null until this is first
     * called.
     */
    @Override
    public void setInputPortValue(Map<String, Object> inPortValue) {
        if (this.inputPortValue == null) {
            this.inputPortValue = new HashMap<String, Object>();
        }
        if (inPortValue != null) {
            this.inputPortValue.putAll(inPortValue);
        }
    }

    @Override
    public Map<String, Object> getOutPortValue() {
        return outPortValue;
    }

    /**
     * Keeps the given map itself, or a new empty map for null; terminal treats a non-empty map as
     * an inner-flow failure.
     */
    @Override
    public void setOutPortValue(Map<String, Object> outPortValue) {
        this.outPortValue = outPortValue;
        if (this.outPortValue == null) {
            this.outPortValue = new HashMap<String, Object>();
        }
        if (outPortValue != null) {
            this.outPortValue.putAll(outPortValue);
        }
    }

    @Override
    public void setProcessName(String name) {
        this.processName = name;

    }

    @Override
    public String getProcessName() {
        return processName;
    }

    /**
     * Stores one entry for flushDelay to send later, replacing any entry stored before.
     */
    @Override
    public void delayLog(String id, String message, String code, String status, Map<String, String> param) {
        delay.put("id", id);
        delay.put("message", message);
        delay.put("status", status);
        delay.put("param", param);
        delay.put("code", code);
    }

    /**
     * Sends the stored entry through the five-argument log. Returns false only when nothing is
     * stored; if the log URL is unset, the exception is printed, the entry stays stored because
     * clear is skipped, and true is still returned.
     */
    @Override
    public boolean flushDelay() {
        if (delay.isEmpty()) {
            return false;
        } else {
            try {
                this.log((String) delay.get("id"), (String) delay.get("message"), (String) delay.get("code"),
                        (String) delay.get("status"), (Map<String, String>) delay.get("param"));
                this.delay.clear();
            } catch (LogServiceUrlNotSetException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    @Override
    public Map<String, Object> getProcessInsightData() {
        if (processInsightData == null) {
            processInsightData = new HashMap<String, Object>();
        }
        return processInsightData;
    }

    /**
     * Returns the flowParams entry, or null when no variables map has been set or created yet.
     */
    @Override
    public Map<String, Object> getFlowParams() {
        if (variables != null) {
            return (Map<String, Object>) this.variables.get("flowParams");
        }
        return null;
    }

}
