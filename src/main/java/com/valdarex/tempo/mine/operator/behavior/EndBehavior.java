/*
 * Finishes a flow run. It stamps the end time and builds a summary map of end time, duration (only
 * without output parameters), node count, comma-joined node labels and the count of "preprocess"
 * nodes, then merges that map into the process insight data. It appends an end insight node and
 * passes every insight node to execution.insight. If the execution has output parameters, it fills
 * them from this node's input ports and treats the run as a subprocess; otherwise it logs and sets
 * status FINISHED. MineSystem.exit(true) runs only for a non-subprocess run with no "syncTag"
 * variable.
 */
package com.valdarex.tempo.mine.operator.behavior;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.MineSystem;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.insight.EndInsightData;
import com.valdarex.tempo.mine.operator.insight.InsightNode;
import com.valdarex.tempo.mine.operator.utils.FlowUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 结束
 *
 */
public class EndBehavior extends AutoBehavior {

    private static final long serialVersionUID = 5812509226416332512L;

    @Override
    public void execute(Execution execution) throws Exception {
        Map<String, Object> outParam = execution.getOutPortValue();
        InsightNode endInsight = new InsightNode(this,execution);
        EndInsightData endData = new EndInsightData("node_default");
        Map<String, Object> desc = new HashMap<String, Object>();
        endData.setPortType("node_default");
        Date endDate = new Date();
        execution.setEndTime(endDate);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        desc.put("endTime", dateFormat.format(endDate));
        //计算流程执行时间
        long executeDuration = execution.getExecuteDuration();
        // Duration goes into the summary only when there are no output parameters, the same test
        // that later marks a top-level run.
        if (null == outParam || 0 == outParam.size()) {
            desc.put("durationTime", FlowUtil.formatExecuteDuration(executeDuration));
        }
        // The first insight node (index 0) is left out of the count, matching the loop below that
        // starts at 1; for example, 4 nodes give "3".
        String nodeNum = Integer.toString(execution.getInsightNodes().size() - 1);
        desc.put("nodeNum", nodeNum);
        String nodeNames = "";
        int preprocessCount = 0;
        List<InsightNode> insightNodeList = execution.getInsightNodes();
        // The category test is a substring match, so any category containing "preprocess" counts.
        // A comma goes after every label but the last, so labels A, B, C at indexes 1 to 3 give
        // "A,B,C".
        for (int i = 1; i < insightNodeList.size(); i++) {
            if (null != insightNodeList.get(i).getCategory()) {
                if (insightNodeList.get(i).getCategory().contains("preprocess")) {
                    preprocessCount ++;
                }
            }
            if (i != insightNodeList.size() - 1) {
                nodeNames += insightNodeList.get(i).getNodeLabel() + ",";
            } else {
                nodeNames += insightNodeList.get(i).getNodeLabel();
            }
        }
        desc.put("nodeNames", nodeNames);
        desc.put("preprocessNum", Integer.toString(preprocessCount));
        // The summary must be merged before the process data is attached to endData, so that the
        // end node carries it.
        generateDescProcessInsightData(desc, execution.getProcessInsightData());
        endData.setProcessData(execution.getProcessInsightData());
        endInsight.push(endData);
        // The end node is added after counting and joining, so it is not in nodeNum or nodeNames,
        // but the loop below does emit it.
        execution.addInsightNode(endInsight);
        for (InsightNode node : execution.getInsightNodes()) {
            execution.insight(node);
        }
        boolean isSubProcess = false;
        // Each output key takes the value of this node's own input port with the same name,
        // replacing whatever the key held.
        if (null != outParam && outParam.size() > 0) {
            Set<String> keySet = outParam.keySet();
            for (String key :
                    keySet) {
                Object value = getInPortValue(key);
                outParam.put(key, value);
            }
            isSubProcess = true;
        }
        // Putting values on existing keys does not change the map size, so exactly one of this
        // branch and the one above runs.
        if (null == outParam || 0 == outParam.size()) {
            Map<String, String> execParam = new HashMap<String, String>();
            execParam.put("processName", (String) execution.getVariable("appName"));
            execParam.put("flowDuration", FlowUtil.formatExecuteDuration(executeDuration));
            //执行日志
            execution.log(this.getNode().getId(), "", "RUN-L005", "FINISHED", execParam);
            execution.status("FINISHED");
            isSubProcess = false;
        }
        Object syncTag = execution.getVariable("syncTag");
        // A subprocess run, or a run with a syncTag variable, returns without calling exit.
        if (!isSubProcess && syncTag == null) {
            MineSystem.exit(true);
        }
    }

    @Override
    public boolean isExistNode() {
        return false;
    }

    /**
     * Reuses the map already stored under "desc" or creates and stores a new one; putAll
     * overwrites keys of the same name. processData must not be null.
     */
    public void generateDescProcessInsightData(Map<String, Object> data, Map<String, Object> processData) {
        Map<String, Object> desc = null;
        if (null == processData.get("desc")) {
            desc = new HashMap<String, Object>();
            processData.put("desc", desc);
        } else {
            desc = (Map<String, Object>) processData.get("desc");
        }
        desc.putAll(data);
    }
}
