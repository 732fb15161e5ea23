/*
 * Builds a process definition through chained calls, tracking nesting with a stack whose bottom is
 * the ProcessImpl itself. createNode asks the scope on top of the stack to create a child node and
 * pushes it, and end pops it, so each createNode needs a matching end. Transitions are created on
 * the top node, but their destination is kept only as an id in unresolvedTransitions, so a
 * transition can name a node created later. buildProcess looks each id up, attaches the
 * destination node and returns the definition.
 */
package com.valdarex.tempo.mine.operator;

import com.valdarex.tempo.mine.operator.exception.DestinationActivityIdIsNull;
import com.valdarex.tempo.mine.operator.exception.DestinationNotFound;
import com.valdarex.tempo.mine.operator.impl.ControlNodeImpl;
import com.valdarex.tempo.mine.operator.impl.NodeImpl;
import com.valdarex.tempo.mine.operator.impl.ProcessElementImpl;
import com.valdarex.tempo.mine.operator.impl.ProcessImpl;
import com.valdarex.tempo.mine.operator.impl.ScopeImpl;
import com.valdarex.tempo.mine.operator.impl.TransitionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 流程（{@link Process}）构建器。
 *
 */
public class ProcessBuilder {

    /**
     * 流程定义。
     */
    protected ProcessImpl          processDefinition;

    /**
     * 组件、控制节点堆栈。
     */
    protected Stack<ScopeImpl>     scopeStack = new Stack<ScopeImpl>();

    /**
     * 栈顶
     */
    protected ProcessElementImpl   processElement;

    /**
     * 当前正在构建（包括状态变迁时）的"配线"。
     */
    protected TransitionImpl       transition;

    /**
     * 未处理的 "配线"（对象、目标端口名称）。
     */
    protected List<Object[]>       unresolvedTransitions;

    /**
     * 构造。
     */
    public ProcessBuilder() {
        // Delegates with a null key, which goes straight to the ProcessImpl constructor.
        this(null);
    }

    /**
     * 构造。以指定的ID创建一个新的流程定义构建器。
     * 
     * @param key
     */
    public ProcessBuilder(String key) {
        processDefinition = new ProcessImpl(key);

        // Until the first createNode, property calls land on the process definition itself.
        processElement = processDefinition;

        unresolvedTransitions = new ArrayList<Object[]>();

        scopeStack.push(processDefinition);
    }

    /**
     * 在当前组件、控制节点之下构建一个组件。
     * 
     * @param activityId
     *            创建的组件ID。
     * @param misType
     *            算法分类
     * @param k4sType
     * @param name
     *            创建的组件名称。
     * @return 构建器本身。
     * @throws Exception
     */
    public ProcessBuilder createNode(String activityId, String misType, String k4sType, String name,
            String nodeConfigId) throws Exception {
        // The new node is created by whatever scope is on top, so calling createNode before end
        // nests it inside the previous node.
        NodeImpl activity = scopeStack.peek().createNode(activityId, misType, k4sType, name, nodeConfigId);

        // Pushing makes the new node the target of initial, transition, behavior and scope until
        // its matching end.
        scopeStack.push(activity);

        processElement = activity;

        transition = null;

        return this;
    }

    public ProcessBuilder createNode(String activityId, String misType, String k4sType, String name,
            String nodeConfigId, Map<String, Object> properties) throws Exception {
        createNode(activityId, misType, k4sType, name, nodeConfigId);
        processElement.setProperties(properties);
        return this;
    }

    public ProcessBuilder createNode(String activityId, String misType, String k4sType, String name,
            String nodeConfigId, Map<String, Object> properties, List<Port> inScope, List<Port> outScope,
            String contentXML) throws Exception {
        createNode(activityId, misType, k4sType, name, nodeConfigId);
        processElement.setProperties(properties);
        // contentXML is applied only when the created node is a ControlNodeImpl; for other node
        // types it has no effect.
        if (processElement instanceof ControlNodeImpl) {
            ((ControlNodeImpl) processElement).setContentXML(contentXML);
        }
        return this;
    }

    /**
     * 结束当前组件、控制节点的构建。
     */
    public ProcessBuilder end() {
        // Each end must pair with a createNode; one extra end pops the process definition, and the
        // following peek throws EmptyStackException.
        scopeStack.pop();

        processElement = scopeStack.peek();

        transition = null;

        return this;
    }

    /**
     * 将当前组件设为流程的初始节点。
     */
    public ProcessBuilder initial() {
        // Marks the node on top of the stack as initial, so call it after createNode and before
        // end.
        processDefinition.setInitial(getNode());
        return this;
    }

    /**
     * 构建一个无名称变迁。
     * 
     * @param destination
     *            目标状态节点的名称。
     * @return 构建器本身。
     * @throws Exception
     */
    public ProcessBuilder startTransition(String destination, String source, String target) throws Exception {
        return startTransition(destination, null, source, target);
    }

    /**
     * 构建一个有指定名称的变迁。
     * 
     * @param destination
     *            目标状态节点的名称。
     * @param transitionId
     *            变迁的名称。
     * @return 构建器本身。
     * @throws Exception
     */
    public ProcessBuilder startTransition(String destination, String transitionId, String source, String target)
            throws Exception {
        // Only the destination is required; transitionId, source and target may be null.
        if (destination == null) {
            throw new DestinationActivityIdIsNull("The transition  Id is :" + transitionId);
        }

        NodeImpl activity = getNode();

        // The top node becomes the transition's source; source and target are stored as given,
        // without the node id prefix that transition(dest, source, target) adds.
        this.transition = activity.createOutgoingTransition(transitionId, source, target);

        // Only the destination id is kept here; it is resolved in buildProcess, so the destination
        // node may be created after this call.
        unresolvedTransitions.add(new Object[] { transition, destination });

        // From here until endTransition, property calls set properties on the transition.
        processElement = transition;

        return this;
    }

    public ProcessBuilder startTransition(String destination, String transitionId, String source, String sourceLabel,
            String target, String targetLabel) throws Exception {
        if (destination == null) {
            throw new DestinationActivityIdIsNull("The transition  Id is :" + transitionId);
        }

        NodeImpl activity = getNode();

        this.transition = activity.createOutgoingTransition(transitionId, source, sourceLabel, target, targetLabel);

        unresolvedTransitions.add(new Object[] { transition, destination });

        processElement = transition;

        return this;
    }

    /**
     * 结束当前变迁的构建，当前上下文切换回变迁所属的状态节点（转进的来源）。
     * 
     * @return 构建器本身。
     */
    public ProcessBuilder endTransition() {
        // Transitions are never pushed, so going back to the stack top restores the source node as
        // the current element.
        processElement = scopeStack.peek();

        transition = null;

        return this;
    }

    /**
     * 构建一个无名称变迁。
     * 
     * @param destinationNodeId
     *            目标状态节点的名称。
     * @return 构建器本身。
     * @throws Exception
     */
    public ProcessBuilder transition(String destinationNodeId) throws Exception {

        // Source and target are passed as null rather than prefixed with any node id.
        return transition(destinationNodeId, null, null, null);
    }

    /**
     * 构建一个无名称变迁。startTransition和endTransition的组合
     * 
     * @param destinationNodeId
     *            目标节点的ID
     * @param source
     *            源端口
     * @param target
     *            目标端口
     * @return
     * @throws Exception
     */
    public ProcessBuilder transition(String destinationNodeId, String source, String target) throws Exception {

        // Port names are qualified with node ids: in node n1 with source out, destination n2 and
        // target inp, they become n1.out and n2.inp. processElement must be the source node here,
        // which holds right after createNode or a completed transition.
        String nsource = this.processElement.getId() + "." + source;
        String ntarget = destinationNodeId + "." + target;

        return transition(destinationNodeId, null, nsource, ntarget);
    }

    /**
     * 构建一个有名称变迁。
     * 
     * @param destinationNodeId
     *            目标状态节点的名称。
     * @param transitionId
     *            变迁的名称。
     * @return 构建器本身。
     * @throws Exception
     */
    public ProcessBuilder transition(String destinationNodeId, String transitionId, String source, String target)
            throws Exception {

        startTransition(destinationNodeId, transitionId, source, target);

        endTransition();

        return this;
    }

    public ProcessBuilder transition(String destinationNodeId, String source, String sourceLabel, String target,
            String targetLabel) throws Exception {
        // Qualified the same way as the three-argument transition, with labels passed through
        // unchanged.
        String nsource = this.processElement.getId() + "." + source;
        String ntarget = destinationNodeId + "." + target;

        startTransition(destinationNodeId, null, nsource, sourceLabel, ntarget, targetLabel);

        endTransition();

        return this;
    }

    /**
     * 为当前组件指定行为。
     * 
     * @param nodeBehaviour
     *            一个组件行为的类实现。此类需要实现接口{@link Behavior}
     * @return 构建器本身。
     * @throws Exception
     *
     * @see Behavior
     */
    public ProcessBuilder behavior(Class nodeBehaviour) throws Exception {
        // The class is instantiated by reflection, so it needs an accessible no-argument
        // constructor; a class not implementing Behavior fails the cast with ClassCastException.
        getNode().setNodeBehavior((Behavior) nodeBehaviour.newInstance());

        return this;
    }

    /**
     * 为当前节点（组件，控制节点，配线）设置一个自定义属性。
     * 
     * @param name
     *            属性名称。
     * @param value
     *            属性值。
     * @return 构建器本身。
     */
    public ProcessBuilder property(String name, Object value) {
        // Which element gets the property depends on the last builder call: the open transition,
        // the newest node, or the stack top after end.
        processElement.setProperty(name, value);

        return this;
    }

    /**
     * 构建流程对象，返回一个新建的流程的引用。
     * 
     * @return 为流程定义创建的流程对象。
     * @throws Exception
     * @see Process
     */
    public Process buildProcess() throws Exception {
        // resolve unresolved transitions
        for (Object[] unresolvedTransition : unresolvedTransitions) {
            TransitionImpl transition = (TransitionImpl) unresolvedTransition[0];
            String destinationNodeName = (String) unresolvedTransition[1];
            // A missing id stops the build with DestinationNotFound, naming the source node and
            // the unknown id; transitions resolved earlier in the loop keep their destinations.
            NodeImpl destination = processDefinition.findActivity(destinationNodeName);
            if (destination == null) {
                throw new DestinationNotFound("from  '" + transition.getSource().getId() + "' to '"
                        + destinationNodeName + "'");
            }

            transition.setDestination(destination);
        }

        // Returns the builder's own definition object rather than a copy, so further builder calls
        // still change the returned process.
        return processDefinition;
    }

    protected NodeImpl getNode() {
        // The cast treats the stack top as a NodeImpl, so node operations are meant for use
        // between createNode and its end.
        return (NodeImpl) scopeStack.peek();
    }

    public ProcessBuilder scope() {
        getNode().setScope(true);

        return this;
    }

}
