/*
 * Parses a flow diagram given as XML text into a dom4j tree and runs two analyses over it. search
 * walks nested operator/process elements depth first from the root. Each walker maps every visited
 * element to a value that goes into a shared set, and the walk stops once the condition accepts
 * that set. getFlowNum traces back from each connection into END, labels the operators it reaches,
 * and counts the distinct labels as the number of branch flows. initRoot, or the String
 * constructor, must parse the content before search or getFlowNum, since both read root.
 */
package com.valdarex.tempo.mine.base.diagram;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FlowDiagram<T> {

    private String content;

    private Element root;

    /**
     * Values gathered by walkers during search; it persists across search calls until initRoot
     * replaces it, so a later search starts with earlier results already in it.
     */
    private Set<T> set;

    public FlowDiagram() {
    }

    public FlowDiagram(String content) {
        this();
        this.content = content;
        this.initRoot();
    }

    public String getContent() {
        return content;
    }

    /**
     * Only stores the text; initRoot must be called again before root and the walk set reflect it.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Parse errors are only printed, and root and the walk set are cleared, so search then
     * throws. The walk set is replaced with an empty one only on a successful parse.
     */
    public void initRoot() {
        try {
            // 禁止解析外部实体
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(new StringReader(getContent()));
            set = new HashSet<>();
            root = doc.getRootElement();
        } catch (DocumentException | SAXException e) {
            root = null;
            set = null;
            e.printStackTrace();
        }
    }

    /**
     * A depth of zero or less means no limit; otherwise elements at floor depth or deeper are not
     * visited, e.g. depth 1 visits only the root and depth 2 adds the root's direct processes.
     */
    public boolean search(int depth, IWalkCondition<T> condition, IDiagramWalker<T>... walker) {
        if(root == null) {
            throw new RuntimeException("Unkonw root element, init document first please.");
        }
        return walk(set, root, 0, depth, condition, walker);
    }

    /**
     * Every walker's result is added before the condition is checked, so the condition sees values
     * from the current element and from every element visited before it.
     */
    private boolean walk(Set<T> set, Element element, int floor, int depth, IWalkCondition<T> condition, IDiagramWalker<T>... walkers) {
        if(depth > 0 && floor >= depth) {
            return false;
        }
        T e;
        for(IDiagramWalker<T> walker: walkers) {
            e = walker.find(element);
            set.add(e);
        }
        if(condition.confirm(set)){
            return true;
        }
        // Children are the process elements under this element's operator children; the first
        // subtree that satisfies the condition ends the whole walk with true.
        List<Element> processes = element.selectNodes("./operator/process");
        for (Element process: processes) {
            if(walk(set, process, floor + 1, depth, condition, walkers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null until a parse succeeds, and null again after a failed one.
     */
    public Set<T> getWalkSet() {
        return set;
    }

    public Element getRootElement() {
        return root;
    }

    /**
     * Each connection whose to_op is END starts a trace, and the traces get labels "0", "1", "2"
     * and so on in document order; the result is the number of distinct labels the operator nodes
     * hold after all traces.
     */
    public int getFlowNum() {
        List<Element> ends = root.selectNodes("/process/connect[@to_op='END']");

        List<Element> operators = root.selectNodes("/process/operator");
        Map<String, DiagramNode> nodes = new HashMap<>();
        for(Element operator: operators) {
            String id = operator.attributeValue("eid");
            // The END operator gets no node, so any trace that reaches it stops there.
            if(!"END".equals(id)) {
                nodes.put(id, new DiagramNode(id));
            }
        }

        int pointer = 0;
        String id;
        for (Element end: ends) {
            id = end.attributeValue("from_op");
            seek(nodes, id, "END", String.valueOf(pointer));
            pointer++;
        }

        // 标记完成后，检查标记去重，标记数就是分支流数
        Set<String> labels = new HashSet<>();
        DiagramNode node;
        for(String key: nodes.keySet()) {
            node = nodes.get(key);
            labels.add(node.getLabel());
        }
        return labels.size();
    }

    /**
     * Walks backwards from id along connections that point to it and marks each operator with
     * label; seekBack also marks forward from each one. Ids that are not operator nodes are
     * ignored.
     */
    public void seek(Map<String, DiagramNode> nodes, String id, String prevId, String label) {
        seek(nodes, id, prevId, label, new HashSet<>());
    }

    /**
     * visited.add doubles as the cycle check, so an id already seen in this trace is skipped.
     */
    private void seek(Map<String, DiagramNode> nodes, String id, String prevId, String label, Set<String> visited) {
        if(nodes.containsKey(id) && visited.add(id)) {
            DiagramNode node = nodes.get(id);
            node.markLabel(label);

            // 反向标记
            seekBack(nodes, id, prevId, label);

            // 寻找指向自己的节点
            List<Element> eles = root.selectNodes("/process/connect[@to_op='" + id + "']");
            // Each predecessor is traced with the current id as prevId, so its forward marking
            // does not step straight back into this node.
            for (Element ele :eles) {
                // 递归查找前一个节点
                String nextId = ele.attributeValue("from_op");
                seek(nodes, nextId, id, label, visited);
            }
            if(eles.size() == 0) {
            }
        }
    }

    /**
     * Marks id and every operator reachable forward from it, skipping only the first-step edge
     * back to prevId. Deeper steps pass null and follow all edges, while visited prevents loops.
     */
    public void seekBack(Map<String, DiagramNode> nodes, String id, String prevId, String label) {
        seekBack(nodes, id, prevId, label, new HashSet<>());
    }

    private void seekBack(Map<String, DiagramNode> nodes, String id, String prevId, String label, Set<String> visited) {
        if(nodes.containsKey(id) && visited.add(id)) {
            DiagramNode node = nodes.get(id);
            node.markLabel(label);

            // 寻找被自己指向的节点
            List<Element> eles = root.selectNodes("/process/connect[@from_op='" + id + "']");
            for (Element ele :eles) {
                // 递归查找后一个节点
                String nextId = ele.attributeValue("to_op");

                // 防止抖动
                if(nextId != null && !nextId.equals(prevId)) {
                    seekBack(nodes, nextId, null, label, visited);
                }
            }
        }
    }
}
