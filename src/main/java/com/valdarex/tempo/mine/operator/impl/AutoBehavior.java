/*
 * Base behaviour for one workflow node: it reads the node's string properties as typed values,
 * runs the subclass's execute, and then passes control to each downstream node. Input port values
 * are taken from the upstream node's output ports, found through incoming transitions, with a
 * fallback to a Spark checkpoint cache. When caching is on, outputs are written back to that cache
 * after execute. The shared fields node and currentExecution are assigned when executeBehavior
 * starts, so the property and port accessors can only run after that. After execute, leave builds
 * insight data for the node and its output ports, then calls the next node's executeBehavior
 * directly, so a run walks the graph depth-first.
 */
package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.utils.MineBaseUtil;
import com.valdarex.tempo.mine.operator.AbortCheckable;
import com.valdarex.tempo.mine.operator.Behavior;
import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.Port;
import com.valdarex.tempo.mine.operator.PortDefConstants;
import com.valdarex.tempo.mine.operator.Transition;
import com.valdarex.tempo.mine.operator.checkpointutils.LoadCheckPointCacheData;
import com.valdarex.tempo.mine.operator.checkpointutils.SaveCheckPointCacheData;
import com.valdarex.tempo.mine.operator.datameta.Attribute;
import com.valdarex.tempo.mine.operator.datameta.AttributeUtil;
import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;
import com.valdarex.tempo.mine.operator.datameta.MineGraphDataSet;
import com.valdarex.tempo.mine.operator.datameta.Model;
import com.valdarex.tempo.mine.operator.exception.DataTypeNotFound;
import com.valdarex.tempo.mine.operator.exception.InPortValueNotFoundException;
import com.valdarex.tempo.mine.operator.exception.MetaNotFoundException;
import com.valdarex.tempo.mine.operator.exception.ProcessAbortedException;
import com.valdarex.tempo.mine.operator.insight.DatasetInsightData;
import com.valdarex.tempo.mine.operator.insight.InsightData;
import com.valdarex.tempo.mine.operator.insight.InsightNode;
import com.valdarex.tempo.mine.operator.insight.WriteModelInsightData;
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Subclasses implement execute and write their outputs with setOutPortValue. executeBehavior
 * drives the rest of the node lifecycle: merge barrier, execution, cache saving, insight building
 * and hand-off.
 */
public abstract class AutoBehavior implements Behavior,AbortCheckable{
    private static Logger logger = Logger.getLogger(AutoBehavior.class);
    private static final long serialVersionUID = 353989186257547324L;
    /**
     * Counts arrivals at a node that has several incoming transitions. executeBehavior runs the
     * node only when this count equals the number of incoming transitions.
     */
    private int index = 1;
    /**
     * Taken from the execution's current activity on entry to executeBehavior. Every property and
     * port accessor dereferences it.
     */
    protected NodeImpl node;
    protected Execution currentExecution;
    /**
     * Makes sure the RUN-L002 finished log is written at most once, even when leave loops over
     * several outgoing transitions.
     */
    private boolean hasFinished = false;
    /**
     * Once set, later model ports of this node get no model insight from generatePortInsight, so
     * only the first model port visited is processed.
     */
    private boolean isModelLoaded = false;
    /**
     * Re-read from the node's "isNeedExcute" property on each run. When false, execute, cache
     * saving and node insight are skipped, but leave still runs.
     */
    private boolean isNeedExcute = true;
    private LoadCheckPointCacheData loadCheckPointCacheData = new LoadCheckPointCacheData();
	
    /**
     * A key containing the vertical-line separator is rejected because such text marks a list
     * value. Otherwise the property is cast to String, which fails with ClassCastException if it
     * holds a map, and is then unescaped.
     */
    public String getString(String key) throws MineException{
        if(key.contains(MineBaseUtil.TEMPO_MINE_VERTICAL_LINE())){
            throw new MineException("this is a list,because it contains \""+MineBaseUtil.TEMPO_MINE_VERTICAL_LINE()+"\"");
        }
        return MineBaseUtil.unEscapeVerticalLine((String)node.getProperty(key));		
    }
    
    /**
     * Boolean.parseBoolean gives false for a missing property and for any text other than "true"
     * in any letter case.
     */
    public Boolean getBoolean(String key){
    	return Boolean.parseBoolean((String)node.getProperty(key));
    }

    /**
     * Integer.parseInt throws NumberFormatException when the property is missing or not a whole
     * number. The long and double readers behave the same way.
     */
    public int getInt(String key){
    	return Integer.parseInt((String)node.getProperty(key));    	
    }
    public long getLong(String key){
           	return Long.parseLong((String)node.getProperty(key));
    	  	
    }

    public double getDouble(String key){
    	return Double.parseDouble((String)node.getProperty(key));
    	
    }
    
    /**
     * A property counts as present when it is non-null, whatever its type.
     */
    public boolean containKey(String key){
        return node.getProperty(key)!=null;
    }
    
      
    /**
     * Each map entry becomes one Attribute. Because getMapList builds a HashMap, attributes are
     * added in no fixed order; each one receives its own parsed index key. A missing property
     * surfaces as MetaNotFoundException.
     */
    public Meta getMeta(String key) throws Exception{
        logger.debug("getMeta->key is:"+key);       
        Map<String,List<String>> metas = getMapList(key);
        Meta mt = new Meta();
        for(Map.Entry<String,List<String>> attr:metas.entrySet()){
            Attribute attbuteObj=extractAttibuteFromEntry(attr);
            mt.addAttribute(attbuteObj);            
        }
        return mt;    	
    	
    }
    
    /**
     * The entry key must parse as an int, and the value list carries the format parts. For
     * example, key "2" is passed on as index 2, while key "a" raises MineException instead of
     * NumberFormatException.
     */
    public Attribute extractAttibuteFromEntry(Map.Entry<String,List<String>> attr) throws MineException,DataTypeNotFound{
        //index->colType|colName|dateFormat     
        String key = attr.getKey();
        List<String> value = attr.getValue();       
        try{
            int indexKey = Integer.parseInt(key); 
            return AttributeUtil.extactAttributeFromFormatString(indexKey, value);
        }catch(NumberFormatException e){
            throw new MineException("illegal meta key:\""+key+"\";must be integer!");
        }
           
    }
    
    /**
     * The type parameters are unused: they let callers written as getMap[String, String](key) compile.
     */
    @Deprecated
    public <K, V> Map<String, String> getMap(String key) throws Exception{
        // Only checks at runtime that the property is a Map. The key and value types are not
        // verified, so a wrong element type fails later, at the point where it is used.
        Map<String, String> map = (Map<String, String>)node.getProperty(key);
        return map;
    }
    
    /**
     * @see getMap->Map<String,String> this method can only get one value per key
     * @param key
     * @return
     * @throws Exception
     */
    // The type parameter is unused, like getList's.
    public <T> Map<String,List<String>> getMapList(String key) throws Exception{
          // Each value is split on "|" into an unescaped list. For example, {"0":"int|age"}
          // becomes {"0":["int","age"]}. A missing property throws MetaNotFoundException here,
          // whereas getMapListNotThrowEx returns null instead.
          Map<String, String> map = (Map<String, String>)node.getProperty(key);
         
          if(map==null){
        	
              throw new MetaNotFoundException("not found map in meta by key:\""+key+"\"",key);
          }
          Map<String,List<String>> mapList = new HashMap<String,List<String>>();
          for(Map.Entry<String, String> en:map.entrySet()){
               mapList.put(en.getKey(),splitValueToList(en.getValue()));
          }
          return mapList;
          
    }
    
    /**
     * Same conversion as getMapList, but a missing map gives null, so callers must check for null
     * themselves.
     */
    public Map<String, List<String>> getMapListNotThrowEx(String key){
        Map<String, String> map = (Map<String, String>)node.getProperty(key);
       
        if(map==null){
            return null;
            
        }
        Map<String,List<String>> mapList = new HashMap<String,List<String>>();
        for(Map.Entry<String, String> en:map.entrySet()){
             mapList.put(en.getKey(),splitValueToList(en.getValue()));
        }
        return mapList;
    	
    }
    /**
     * The type parameter is unused: it lets callers written as getList[String](key) compile.
     */
    public <T> List<String> getList(String key){
        // A missing property gives a null value, and split on null throws NullPointerException.
        String value = (String)node.getProperty(key);
        return splitValueToList(value);
    }
    
    /**
     * The regex "\\|" matches a literal pipe. String.split drops trailing empty pieces, so "a|b|"
     * yields [a, b], while "a||b" keeps the empty middle piece. Each piece is unescaped after
     * splitting.
     */
    private List<String> splitValueToList(String  verticalSepedValue){
        String[] arrayValue = verticalSepedValue.split("\\|");
        List<String> unEscapedValue = new ArrayList<String>();
        for(String v:arrayValue){
                unEscapedValue.add(MineBaseUtil.unEscapeVerticalLine(v));
            }
        return unEscapedValue;
        
    }
    
    public NodeImpl getNode() {
		return node;
	}
    
    @Deprecated
    public void setPortValue(String code,Object value){
        setOutPortValue(code, value);
    }
    
    /**
     * Stores the value under "<nodeId>.<code>", the same key form that getOutPortValue reads and
     * that downstream nodes look up through transitions.
     */
    public void setOutPortValue(String code,Object value){
    	node.setPort(node.getId()+"."+code, value);
    }
    
    @Deprecated
    public Port getOneInPortBySCode(String code) throws MineException{
         return getInPortObjByCode(code);
    }
    
    
    /**
     * getInPortValue throws when nothing is found, so a missing input normally surfaces as that
     * exception rather than the null branch here.
     */
    public Port getInPortObjByCode(String code) throws MineException{
    	Object portValue = getInPortValue(code);
    	if(portValue!=null){
    		return createPortObjByCodeAndValue(code, portValue);
    	}else{
    		throw new MineException("port \""+code+"\" value is null");
    	}
            
    }
    
    /**
     * idCode must be "<nodeId>.<code>" with exactly one dot. For example, "n3.dataset1" gives a
     * Port with code "dataset1", while "a.b.c" raises IllegalArgumentException. The value is
     * looked up before the format is checked.
     */
    public Port getInPortObjByIdCode(String idCode) throws MineException{
    	Object portValue = getInPortValueByIdCode(idCode);
    	if(portValue!=null){
    		String[] codeArrays = idCode.split("\\.");
    		if(codeArrays.length==2){
    			return createPortObjByCodeAndValue(codeArrays[1], portValue);
    		}else{
    			throw new IllegalArgumentException(" idCode must contains \"\\.\"");
    		}
    		
    	}else{
    		throw new MineException("port \""+idCode+"\" value is null");
    	}    	
    }
    
    /**
     * The name is left null; getOutPortObjByCode fills it with the port label. Only MineDataSet,
     * MineGraphDataSet and Model values are accepted, and any other type or a null value raises
     * MineException.
     */
    public Port createPortObjByCodeAndValue(String code,Object portValue) throws MineException{
		if(portValue instanceof MineDataSet){
			//MineGraphDataSet在前，因为它继承MineDataSet类，而它是图数据，与普通dataset进行区别；
			if(portValue instanceof MineGraphDataSet){
				return new Port(code,null,"graph");
			}else{
				return new Port(code,null,"dataset");
			} 
		}
        else if(portValue instanceof  Model) {
            return new Port(code, null, "model");
        }
		else if(portValue==null){
			throw new MineException("port value is null");
		}else{
			throw new MineException("not supported port value type:"+portValue.getClass().getCanonicalName());
		}
    	
    }
    
    @Deprecated
    public Port getOneOutPortBySCode(String code) throws MineException{
        return getOutPortObjByCode(code);
    }
    
    /**
     * createPortObjByCodeAndValue either returns a new Port or throws, so an unset output port
     * surfaces as MineException here.
     */
    public Port getOutPortObjByCode(String portcode) throws MineException{
       Object portValue= getOutPortValue(portcode);
       String portLabel = getOutPortLabel(portcode);
       Port port=createPortObjByCodeAndValue(portcode,portValue);
       if(port!=null){
           port.setName(portLabel);
       }
       return port;
    }

        

    @Deprecated
    public Object getInPortValueBySCode(String code) throws MineException{    	
    	return getInPortValue(code);
    }
    
    @Deprecated
    public Object getOneInPortValueBySCode(String code) throws MineException{
    	
    	return getInPortValue(code);
    }
    
    @Deprecated
    public void setOutPortValueBySCode(String code,Object value){
        setPortValue(code, value);
    }
    
    /**
     * A code counts as a dataset port when it starts with any prefix listed in
     * PortDefConstants.CODE_DATASET.
     */
    private boolean isDataSetPort(String code){
        for(String port:PortDefConstants.CODE_DATASET){
            if(code.startsWith(port)) return true;
        }
        return false;
    }
    
    /**
     * This is a prefix test: "model1" matches but "outmodel" does not. setModelPortValue instead
     * matches "model" anywhere in the code.
     */
    private boolean isModelPort(String code){
        return code.startsWith("model");
    }
    
    /**
     * Reloads an input from the checkpoint cache under the root path kept in the execution
     * variable. It matches the transition into this port, then uses the upstream source port id as
     * the cache key. Null is returned when no transition matches or the loaded object lacks data,
     * meta or producer id.
     */
    private Object getInPortValueCache(String code){
    	String checkpointRootPath= (String)currentExecution.getVariable("checkpointcache_save_rootpath");
        List<Transition> incomingTransitions = getNode().getIncomingTransitions();//in
        for(Transition incomingTransition :incomingTransitions){
            String targetPort = incomingTransition.getTargetPort();//currentid.portCode
            String port=getNode().getId()+"."+code;
            
            if(port.equals(targetPort)){
                String sourcePort=incomingTransition.getSourcePort();
                // The source port has the form "srcId.code". For example, "n2.model1" gives
                // "model1".
                String sourcePortCode=sourcePort.split("\\.")[1];

                // getOrCreate reuses the active Spark session when there is one.
                SparkSession spark = SparkSession.builder().getOrCreate();
                // The dataset test takes priority: if either end is a dataset port, a dataset is
                // loaded. Otherwise, a model is loaded only if either end is a model port, and
                // transitions that match neither kind are skipped.
                if(!isDataSetPort(code) && !isDataSetPort(sourcePortCode)){
                    if(!isModelPort(code) && !isModelPort(sourcePortCode)){//两个都不为model，不执行下面
                        continue;
                    }
                    Model model = loadCheckPointCacheData.loadModel(spark, checkpointRootPath, sourcePort);
                    if(model==null || model.getProducerNodeId()==null || model.getData() == null){
                        return null;
                    }
                    // A reloaded model is also stored as an output value of this node.
                    setOutPortValue(port,model);
                    return model;

                }else{//dataset类型
                    MineDataSet mineDataSet = loadCheckPointCacheData.loadMineDataSet(spark, checkpointRootPath, sourcePort);
                    if(mineDataSet==null || mineDataSet.getData() ==null || mineDataSet.getMeta() == null){
                        return null;
                    }
                    return mineDataSet;
                }
            }
        }
        return null;
    }
    
    
    /**
     * @param code -> portcode
     * @return
     * @throws MineException
     */
    protected Object getInPortValue(String code) throws MineException {
        //先从内存取，内存没有再从缓存取，都没有则报错
        String excuteFlowType = getString("excuteFlowType");
        // Memory first: the upstream node's port value is tried, and only if that fails is the
        // cache consulted.
        Object object = null;
        String portCode = node.getId() + "." + code;
        try {
        	// The lookup throws when the value is missing. The exception is swallowed so the
        	// flow-type check and the cache fallback can decide what to do.
        	object = getInPortValueByIdCode(portCode);
        } catch (MineException e) {
            object = null;
        }
        if(object!=null) return object;
        // In "excute" flow mode a missing in-memory value is final: PORT-M001 is raised with the
        // port code and the cache is never read.
        if(object ==null && excuteFlowType != null &&  excuteFlowType.equals("excute")){
            MineException ex = new MineException();
            ex.setCode("PORT-M001");
            ex.putCustomMessage("portcode", code);
            throw ex;
        }
        // In any other mode, or when the property is absent, the checkpoint cache is tried; an
        // empty result raises CACHE-F001.
        object = getInPortValueCache(code);
        if(object==null){
            MineException cacheNullEx = new MineException();
            cacheNullEx.setCode("CACHE-F001");
            throw cacheNullEx;
        }
        if(object!=null) return object;
        MineException ex = new InPortValueNotFoundException("The port value is null :" + code);
        ex.setCode("RUN-F001");
        ex.putCustomMessage("code",code);
        throw ex;
    }

    /**
     * code is the full "<nodeId>.<code>" id, compared against each transition's target port. The
     * value is read from the source node's port. Any exception during the lookup, such as a source
     * that is not a NodeImpl, is printed and replaced by the same RUN-F001 exception used for a
     * null value or no match.
     */
    private Object getInPortValueByIdCode(String code) throws MineException {
        try {
            List<Transition> intransitions = node.getIncomingTransitions();
            Object value = null;
            // only the first transition into this port is consulted
            for (Transition t : intransitions) {
                if (code.equals(t.getTargetPort())) {
                    value = ((NodeImpl) t.getSource()).getPortValue(t.getSourcePort());
                    if (null != value) {
                        return value;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        MineException ex = new InPortValueNotFoundException("The port value is null :" + code);
        ex.setCode("RUN-F001");
        ex.putCustomMessage("code",code);
        throw ex;
    }
   
    /**
     * Builds one Port per incoming transition, in transition order. Each Port's code is the full
     * target id "<nodeId>.<code>", unlike getInPortObjByCode, which uses the short code. A null
     * upstream value aborts the whole list with MineException.
     */
    public List<Port> getInPortObjList() throws MineException{
    	List<Port> rList = new ArrayList<Port>();
    	for(Transition transition:node.getIncomingTransitions()){
    		String inPortCode = transition.getTargetPort();
    		Object inPortValue = ((NodeImpl)transition.getSource()).getPortValue(transition.getSourcePort());
    		Port inPort = createPortObjByCodeAndValue(inPortCode, inPortValue);
    		rList.add(inPort);
    	}
    	return rList;
    }
      
  
    @Deprecated
    protected <T> T getPortValue(String name) throws MineException {
        // The cast is unchecked; a wrong T shows up as ClassCastException where the caller assigns
        // the result.
        return (T) getInPortValue(name);
    }
    
    
    /**	
     * 节点不一定从只一个输入取数据加工，有些节点有多个输入（如拼表等节点）
     * @deprecated
     * This is stupid!Please don't use this method!
     */
    @Deprecated
    protected Object getOnlyOneInPortValue() throws MineException {
    	
    	// Uses the first incoming transition only. The port code it gets back is the short code,
    	// which getInPortValue resolves again from memory or cache.
    	Port port = getInPort();
    	
    	if(port!=null){
    		return getInPortValue(port.getCode());
    	}else{
    		return null;
    	}
    	
    }
    
    /**
     * @deprecated 
     */
    @Deprecated
    private Port getInPort() throws MineException {
        // get(0) throws IndexOutOfBoundsException when the node has no incoming transitions.
        String portCode=node.getIncomingTransitions().get(0).getTargetPort();
        
        return this.getInPortObjByIdCode(portCode);	
    }
    
    /**
     * The cast is unchecked, so the caller's target type decides whether it fails.
     */
    protected <T> T getOutPortValue(String code) {
    	String idCode = node.getId() + "." + code;
        return (T) node.getPortValue(idCode);
    }
    
    protected String getOutPortLabel(String code){
        return node.getOutPortLabel(code);
    }

    /**
     * For each outgoing transition whose source id has exactly one dot, this saves that output to
     * the checkpoint cache under the full source port id and logs success or failure. Dataset
     * ports log CACHE-D001 or CACHE-D002; model ports first attach producer insight and log
     * CACHE-M001 or CACHE-M002. Two transitions leaving the same port save that port twice.
     */
    private void afterExecute(Execution execution) throws Exception{
        List<Transition> outtransitions=node.getOutgoingTransitions();
        String checkPointCacheRootPath= (String)execution.getVariable("checkpointcache_save_rootpath");

        Map<String,String> showLogs = new HashMap<>();
        showLogs.put("nodeName",node.getNodeLabel());
        for(Transition s:outtransitions){
            String portcode=s.getSourcePort(); //out
            // StringUtils.split drops empty tokens, so "n1.dataset" gives [n1, dataset], and a
            // value without a dot gives one token and is skipped.
            String[] portArr = StringUtils.split(portcode,".");
            if(portArr.length==2){
                String scope=portArr[1];
                String sourceScope = StringUtils.split(s.getSourcePort(),".")[1];

                if(isDataSetPort(sourceScope) || isDataSetPort(scope)){//输出为dataset类型的端口
                    SparkSession spark = SparkSession.builder().getOrCreate();
                    // A value on a dataset-coded port that is not a MineDataSet fails here with
                    // ClassCastException.
                    MineDataSet mineDataSet = (MineDataSet)getOutPortValue(sourceScope);
                    boolean flag = SaveCheckPointCacheData.saveMineDataSet(spark, mineDataSet, checkPointCacheRootPath, portcode);
                    if(flag){
                        execution.log(node.getId(),"","CACHE-D001","RUNNING",showLogs);
                    }else{
                        execution.log(node.getId(),"","CACHE-D002","RUNNING",showLogs);
                    }
                }else if(isModelPort(sourceScope) || isModelPort(scope)){//输出为model类型的端口
                    String subInsight = String.valueOf(execution.getVariable("subInsight"));
                    // The result is dereferenced right away, so a subclass that writes a model
                    // port while caching is on needs generateModelInsight to return non-null
                    // insight.
                    InsightData insightData = this.generateModelInsight(execution, scope);
                    insightData.setProducerNodeCategory(getNode().getNodeCategory());
                    insightData.setProducerNodeId(getNode().getId());
                    insightData.setProducerNodeTypeId(getNode().getNodeConfigId());
                    insightData.setSubInsight(subInsight);
                    SparkSession spark = SparkSession.builder().getOrCreate();
                    Model model = (Model)getOutPortValue(sourceScope);
                    model.setInsightData(insightData);
                    String nodeConfigId = node.getNodeConfigId();
                    System.out.println(nodeConfigId);
                    // For the writemodel node, the wrapper insight is swapped for the inner
                    // algorithm-node insight before saving. This requires the insight to be a
                    // WriteModelInsightData.
                    if(nodeConfigId.equals("writemodel")){
                        WriteModelInsightData insightdata = (WriteModelInsightData)model.getInsightData();
                        model.setInsightData(insightdata.getAlgNodeModelInsightInfo());
                    }
                    boolean flag = SaveCheckPointCacheData.saveModel(spark, model,checkPointCacheRootPath,portcode);
                    if(flag){
                        execution.log(node.getId(),"","CACHE-M001","RUNNING",showLogs);
                    }else{
                        execution.log(node.getId(),"","CACHE-M002","RUNNING",showLogs);
                    }
                }
            }
        }

    }

    @Override
    public void executeBehavior(Execution execution) throws Exception {
    	
		// Entered once for each arriving transition, either by the engine or by an upstream node's
		// leave.
		currentExecution = execution;
        execution.flushDelay();

        // Must be assigned before any getString call below, because the property readers
        // dereference node.
        node = (NodeImpl) execution.getActivity();
        // merge operation for [T1]--+
        // [T2]-------------> [execution]
        List<Transition> intransitions=node.getIncomingTransitions();
        // Merge barrier: the node runs on the arrival whose count equals the number of incoming
        // transitions, or straight away when it has none. With 3 incoming transitions, arrivals
        // one and two raise index to 2 and then 3, and the third arrival sees 3 == 3 and runs.
        if(intransitions.size() == index || intransitions.size()==0) {
            // Read before execute. A null value or "closecache" turns off saving outputs to the
            // cache.
            String cacheStatus=getString("cachestatus");  // 每次进入都要判断当前节点是否 属于skip with cache
            // A missing property means the node runs.
            isNeedExcute = getString("isNeedExcute")==null? true:getBoolean("isNeedExcute");
            if(isNeedExcute){
                Map<String,String> execParam = new HashMap<>();
                execParam.put("processName",(String)execution.getVariable("appName"));
                execParam.put("nodeName",node.getNodeLabel());
                // isExistNode returns true in this class; a subclass can override it to suppress
                // the start log.
                if(isExistNode()){
                    execution.log(node.getId(),"","RUN-L001","RUNNING",execParam);
                }

                long start = System.currentTimeMillis();

                execute(execution);

                long end = System.currentTimeMillis();

                // Printed to stdout in seconds only when log4j INFO is enabled. For example, 1500
                // ms prints 1.500000.
                if (logger.isInfoEnabled()) {
                    System.out.println(String.format("%s cost time: %f", node.getNodeLabel(),(double)(end - start) / 1000));
                }

                // 开启缓存时保存节点输出
                if(cacheStatus!=null && !cacheStatus.equals("closecache")){
                    afterExecute(execution);
                }
            }
            // Runs even when execution was skipped, so downstream nodes are still reached and
            // insight is still recorded.
            leave(execution);
        }
        else {
            index++;
        }    	
    }

    /**
     * 节点生命周期日志打印
     * @param node
     * @param nextNode
     *
     */
    private void goNext(NodeImpl node,NodeImpl nextNode,Execution execution) throws Exception{
        // Writes the RUN-L002 finished log at most once per behaviour instance, with isNeedExcute
        // recorded as text.
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("execute [%s] to [%s]", node.getNodeLabel(), nextNode.getNodeLabel()));
        }
        Map<String,String> execParam = new HashMap<>();
        execParam.put("processName",(String)execution.getVariable("appName"));
        execParam.put("nodeName",node.getNodeLabel());
        execParam.put("isNeedExcute",String.valueOf(isNeedExcute));

        if(isExistNode() && !hasFinished){
            execution.log(node.getId(),"","RUN-L002","FINISHED",execParam);
        }
        hasFinished=true;

    }

    
    /**
     * Collects a preview of the first 100 rows, numeric and nominal statistics, and the column and
     * row counts. dataset.count() is a Spark action and scans the whole dataset.
     */
    public DatasetInsightData getDatasetMeta(Dataset<Row> dataset,String port,MineDataSet mineDataSet){
        DatasetInsightData di = new DatasetInsightData(port);
        di.setType(getNode().getNodeType());
        di.setNodeConfigId(getNode().getNodeConfigId());
        di.setResultTableData(getResuleTable(dataset,100));
        di.setResultStatisticData(getResultStaticData(dataset));
        di.setResultStatisticDataNom(getResultStaticDataNom(dataset,mineDataSet));
        di.setColumnNum(dataset.columns().length);
        di.setRowNum(dataset.count());
        return di;
    }
    
    /**
     * Middle columns are dropped before the statistics are computed; Spark's drop ignores names
     * that are not present. Null is returned when the port value is not a MineDataSet.
     */
    public InsightData generateDatasetInsight(Execution execution,String port){
    	Object ds = getOutPortValue(port);
    	DatasetInsightData di = null;
    	if(ds instanceof MineDataSet){
            MineDataSet mineDataSet = (MineDataSet)ds;
            Dataset<Row> dataset = mineDataSet.getData();
            List<String> middleColumns = mineDataSet.getMiddleColumns();
            if(middleColumns!=null && middleColumns.size()>0){
                for (int i=0;i<middleColumns.size();i++){
                    String column = middleColumns.get(i);
                    dataset=dataset.drop(column);
                }
            }
            di = getDatasetMeta(dataset,port,mineDataSet);
    	}
    	return di;
    }
    
    /**
     * Hook returning null here. leave and afterExecute call it for model ports, so subclasses
     * override it to supply model insight.
     */
    public InsightData generateModelInsight(Execution execution,String port){
        return null;

    }
    
    /**
     * Hook returning null here; graph ports get insight only when a subclass overrides it.
     */
    public InsightData generateGraphInsight(Execution execution,String port){
    	
    	return null;
    	
    }

    /**
     * Dataset ports get insight only when isview is true, model ports only until the first one is
     * processed, and graph ports always. Producer fields are stamped and the insight is attached
     * to the model only for "datamine" nodes and the listed node config ids.
     */
    private InsightData generatePortInsight(Execution execution,Port portObj,boolean isview) throws  MineException{
        Object flowIsView = execution.getVariable("flowIsView");
        // The variable is compared as the String "false"; a Boolean false stored there does not
        // match and so does not turn insight off.
        if(flowIsView!=null && "false".equals(flowIsView)){
            return null;
        }

    	InsightData insightPortData = null;
    	String portType = portObj.getType();
    	String portLabel = portObj.getName();
        // String.valueOf turns a missing variable into the text "null".
        String subInsight = String.valueOf(execution.getVariable("subInsight"));
        if(portType.equals("dataset") && isview){
    		insightPortData = generateDatasetInsight(execution,portObj.getCode());
    	}else if(portType.equals("model") && !isModelLoaded){
    		insightPortData = generateModelInsight(execution,portObj.getCode());
            if(insightPortData != null){
                insightPortData.setSubInsight(subInsight);
            }
            NodeImpl currentNode = getNode();
            if((insightPortData != null)&&( currentNode.getNodeType().equals("datamine")|| currentNode.getNodeConfigId().equals("autoclassification")||currentNode.getNodeConfigId().equals("autofeature")
                    ||currentNode.getNodeConfigId().equals("pca")||currentNode.getNodeConfigId().equals("svd")
                    ||currentNode.getNodeConfigId().equals("factor")
                    ||currentNode.getNodeConfigId().equals("loopsampledata")
                    ||currentNode.getNodeConfigId().equals("featuregenerator")
                    ||currentNode.getNodeConfigId().equals("votingclassify")
                    ||currentNode.getNodeConfigId().equals("votingreg")
                    ||currentNode.getNodeConfigId().equals("tmlda")
                    ||currentNode.getNodeConfigId().equals("rnnclassify")
                    ||currentNode.getNodeConfigId().equals("classificationdnn")
                    ||currentNode.getNodeConfigId().equals("adaboost")
                    ||currentNode.getNodeConfigId().equals("regressiondnn")
                    ||currentNode.getNodeConfigId().equals("lstmseries")
                    ||currentNode.getNodeConfigId().equals("lstm")
                    ||currentNode.getNodeConfigId().equals("woe")
            )) {
                insightPortData.setProducerNodeCategory(getNode().getNodeCategory());
                insightPortData.setProducerNodeId(getNode().getId());
                insightPortData.setProducerNodeTypeId(getNode().getNodeConfigId());
                Model model= (Model)getOutPortValue(portObj.getCode());
                if(model != null)
                    model.setInsightData(insightPortData);
            }

            // Set even when the insight was null, so later model ports of this node are skipped.
            isModelLoaded = true;
    	}else if(portType.equals("graph")){
            insightPortData  = generateGraphInsight(execution,portObj.getCode());
        }
    	
    	if(insightPortData != null){
    		insightPortData.setPortLabel(portLabel);
    	}
    	
    	return insightPortData;
    }

    /**
     * Returns false if any insight node already added to this execution has the category
     * "textmining", ignoring letter case.
     */
    public boolean viewDatasetInsight(Execution execution){
        List<InsightNode> insightNodeList = execution.getInsightNodes();
        for(InsightNode node:insightNodeList){
            if(StringUtils.equalsIgnoreCase(node.getCategory(),"textmining")){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Hook returning null here; leave calls it only when the node actually ran.
     */
    public InsightData generateNodeInsight(Execution execution){
        return null;

    }
    /**
     * Perform node operation on given current execution
     *
     * @param execution current execution
     */

    public abstract void execute(Execution execution) throws Exception;
    
    /**
     * Registers this node's InsightNode first, then pushes node insight and per-port insight onto
     * it. For each outgoing transition it sets the next activity and calls that node's
     * executeBehavior directly, so all downstream work finishes inside this call before the next
     * transition is handled.
     */
    private void leave(Execution execution)throws Exception {
        NodeImpl node = (NodeImpl) execution.getActivity();
        // A missing "isview" property gives false, which suppresses dataset insight.
        boolean isview = getBoolean("isview");
        InsightNode insight = new InsightNode(this,execution);
        String subProcessNodeId = null ;
        if(execution.getVariable("parentProcessId")!=null){
            subProcessNodeId = (String)execution.getVariable("parentProcessId");
        }
        execution.addInsightNode(insight);
        //节点需要执行时才生成节点洞察
    	InsightData nodeInsight = null;
        if(isNeedExcute){
            nodeInsight = generateNodeInsight(execution);
        }
        
        if(nodeInsight != null){
            nodeInsight.setPortType("node_default");
            nodeInsight.setSubProcessNodeId(subProcessNodeId);
        	generateNodeInsightSummay(execution,nodeInsight);
        	insight.push(nodeInsight);
        }
        
    	List<Transition> outtransitions = node.getOutgoingTransitions();
        for(Transition s:outtransitions){
            String portcode = s.getSourcePort();
            String[] arr = StringUtils.split(portcode,".");
            NodeImpl nextNode = (NodeImpl)s.getDestination();
            boolean isEnd = false;
            // A transition into an END node marks the port insight as "result", and any other as
            // "proceduce". nodeInsight is overwritten on each transition, so the last transition
            // with port insight decides its value.
            if("END".equalsIgnoreCase(nextNode.getNodeType())){
                isEnd = true;
            }
            
            // Source ids without a dot skip insight, but control still moves to the next node.
            if(arr!=null && arr.length > 1){
                portcode = arr[1];
                Object value = getOutPortValue(portcode);
                InsightData insightPortData = null;
                Port port = null;
                String portType = null;
                // An unset output port produces no port insight instead of failing in
                // getOutPortObjByCode.
                if(value !=null){
                	port = getOutPortObjByCode(portcode); 
                    portType = port.getType();
                	insightPortData = generatePortInsight(execution,port,isview);
                }
                
                if(isEnd && insightPortData != null){
                	insightPortData.setLocType("result");
                	if(nodeInsight!=null){
                		nodeInsight.setLocType("result");
                	}
                }else if(insightPortData!=null){
                	insightPortData.setLocType("proceduce");
                	if(nodeInsight!=null){
                		nodeInsight.setLocType("proceduce");
                	}
                }
                if(insightPortData != null){
                	insightPortData.setPortType(portType);
                    insightPortData.setSubProcessNodeId(subProcessNodeId);
                    insight.push(insightPortData);
                }
            }
            goNext(node, nextNode,execution);
            // The activity must be switched before the call, because the next behaviour reads its
            // node from execution.getActivity().
            execution.setActivity(nextNode);
            nextNode.getActivityBehavior().executeBehavior(execution);
        }

    }
    
    public void generateNodeInsightSummay(Execution execution,InsightData nodeInsight){
    	
    }
    
    public void generateResultInsightSummay(Execution execution,InsightData nodeInsight,String portcode){
    	
    }


    /**
     * Passes true as the needAddColumn flag, the same parameter name used by convertDfToJavaList
     * below.
     */
    protected List<ArrayList<String>> getResuleTable(Dataset<Row> dataset, int num){
        return MineBaseUtil.convertDfToJavaList(dataset, num,true);

    } 
    
    /**
     * Copies each String[] row from statNom into a List<Object>, keeping row and column order.
     */
    public List<List<Object>> getResultStaticDataNom(Dataset<Row> dataset,MineDataSet mineDataSet){
        MineAlgUtil mineUtil = new MineAlgUtil();
        List<List<Object>> resultList = new ArrayList<List<Object>>();
        String[][] strNomArr = mineUtil.statNom(dataset,mineDataSet);
        for(String[] strs:strNomArr){
            List<Object> row = new ArrayList<Object>();
            for(int i=0;i<strs.length;i++){ 
                     row.add(strs[i]);
            }
            resultList.add(row);
          }
        
        return resultList;

    }

    /**
     * Same row copy as the nominal version, over statNumberic's result with 10 as its second
     * argument.
     */
    public List<List<Object>> getResultStaticData(Dataset<Row> dataset){
        MineAlgUtil mineUtil = new MineAlgUtil();
        String[][] strArr = mineUtil.statNumberic(dataset,10);
        List<List<Object>> resultList = new ArrayList<List<Object>>();
        for(String str[]:strArr){
            List<Object> row = new ArrayList<Object>();
            for(int i=0;i<str.length;i++){ 
                row.add(str[i]);
            }
            resultList.add(row);
          }
        return resultList;
    } 

    @Override
    public void checkToAbort() throws ProcessAbortedException {
        // Throws when the process definition is flagged as aborted, carrying its id and deployment
        // id, so long-running subclass work can stop by calling it.
        if(getNode().getProcessDefinition().isAborted())
            throw new ProcessAbortedException(getNode().getProcessDefinition().getId(),getNode().getProcessDefinition().getDeploymentId());

    }

    public boolean isExistNode(){
        return true;
    }

    /**
     * Returns the "result" map, creating and storing an empty one when it is missing or null, so
     * the argument is modified.
     */
    public Map getResultProcessInsightData(Map<String,Object> processInsightData){
        Map resultDatas = null;
        if(processInsightData.get("result")!=null){
            resultDatas = (Map)processInsightData.get("result");
        }else{
            resultDatas= new HashMap();
            processInsightData.put("result",resultDatas);
        }
        return resultDatas;
    }

    /**
     * 遍历outgoingTransitions，对端口码包含"model"的输出端口设置模型
     * @param model
     */
    protected void setModelPortValue(Model model){
        // Every outgoing source port whose code contains "model" anywhere gets the same model
        // object, stamped with this node's label. A source id without a dot makes split(...)[1]
        // throw ArrayIndexOutOfBoundsException.
        List<Transition> outTransitions = getNode().getOutgoingTransitions();
        for(int i=0; i<outTransitions.size(); i++){
            String portCode = outTransitions.get(i).getSourcePort();
            String modelPortCode = portCode.split("\\.")[1];
            if( modelPortCode.indexOf("model") != -1){
               model.setProducerNodeLabel(getNode().getNodeLabel());
                setOutPortValue(modelPortCode, model);
            }
        }
    }

    /**
     * Returns null when the data is not a Spark Dataset. Middle columns are dropped before
     * conversion.
     */
    public ArrayList<ArrayList<String>> convertDfToJavaList(MineDataSet mSet, int num, boolean needAddColumn){
        Object dp = mSet.getData();
        if(dp instanceof Dataset) {
            Dataset<Row> dataset = (Dataset<Row>) dp;
            List<String> middleColumns = mSet.getMiddleColumns();
            if (middleColumns != null && middleColumns.size() > 0) {
                for (int i = 0; i < middleColumns.size(); i++) {
                    String column = middleColumns.get(i);
                    dataset = dataset.drop(column);
                }
            }
            return MineBaseUtil.convertDfToJavaList(dataset, num, needAddColumn);
        }
        return  null;
    }
}
