/*
 * Accepts a flow described as XML over Thrift and runs it in one of two ways: synchronously,
 * returning a JSON result, or on a new thread whose result is stored under the flow's exeId. The
 * execute method parses the XML with doc types refused, reads attributes of the root element and
 * dispatches on them. Async results are fetched later by getResult through ExexuteResutsManager.
 * The static isBusy flag is read by getStatus and by the heartbeat in MineAsyncServer. registSlave
 * records worker nodes and marks this node as master.
 */
package com.valdarex.tempo.mine.server.thrift;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.operator.datameta.Model;
import com.valdarex.tempo.mine.operator.exception.ProcessAbortedException;
import com.valdarex.tempo.mine.operator.impl.NodeImpl;
import com.valdarex.tempo.mine.operator.impl.ProcessImpl;
import com.valdarex.tempo.mine.server.executor.Executor;
import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.mine.server.thrift.exception.TNotFoundInExcutingProcessException;
import com.valdarex.tempo.mine.server.thrift.gen.ExecutorServer;
import com.valdarex.tempo.mine.server.thrift.gen.MineServerInfo;
import com.valdarex.tempo.mine.server.thrift.managers.ExexuteResutsManager;
import com.valdarex.tempo.mine.server.thrift.managers.ProcessesManager;
import com.valdarex.tempo.mine.server.thrift.managers.SlavesManager;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ExecutorServiceImpl implements ExecutorServer.Iface{
	private static Logger logger = Logger.getLogger(ExecutorServiceImpl.class);

	/**
	 * Static, so it is shared by every instance; getStatus answers from it and MineAsyncServer
	 * sends it in each heartbeat as 1 or 0, while signOk clears it after each run.
	 */
	public static AtomicBoolean isBusy = new AtomicBoolean(false);
	
	public static final String STATUS_BUSY="BUSY";
	public static final String STATUS_OK="OK";
	
	public static final String SERVICE_TYPE_MASTER="MASTER";
	public static final String SERVICE_TYPE_SLAVE="SLAVE";
	
	public static final String EXE_MODE_SYNC="SYNC";
	public static final String EXE_MODE_ASYNC="ASYNC";
	
	public static final String FINISHED="FINISHED";
	public static final String FAILED="FAILED";
	public static final String KILLED="KILLED";
	public static final String ACCEPTED="ACCEPTED";
	
	/**
	 * Names of attributes on the flow's root element: exMode selects SYNC or ASYNC, and a type
	 * equal to output sends a sync run to SyncExcutor.
	 */
	public static final String EXMODE_TAG="exMode";
	public static final String SYNC_TYPE="type";
	public static final String SYNC_TAG="output";

	/**
	 * Comma-separated list of port ids whose Model values a sync run returns, for example "a,b"
	 * becomes ["a","b"].
	 */
	public static final String MODEL_RETURN_NODE_ID_PORT_TAG="returnModelId";
	
	public static List<String> appExecuteResultsList = new ArrayList<String>();
	public static Map<String,String> appExecuteResultsMap = new HashMap<String,String>();
	
	/**
	 * In SYNC mode a returnModelId attribute takes priority over type=output, and without either
	 * only a status is returned; any other or absent exMode starts a thread and replies ACCEPTED
	 * at once.
	 */
	@Override
	public String execute(String flowXML) throws TException {
		String reStr = null;
		logger.info(flowXML);
		signBusy();
		try {
			//不允许DOCTYPE，防止外部实体注入
			SAXReader reader = new SAXReader();
			// With this feature set, reader.read throws on any document that declares a DOCTYPE,
			// so entity definitions are never expanded; that exception is caught below and
			// returned as a FAILED string.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new StringReader(flowXML));
			Element rootEl = doc.getRootElement();
			String exMode = rootEl.attributeValue(EXMODE_TAG);
			String returnModelIds = rootEl.attributeValue(MODEL_RETURN_NODE_ID_PORT_TAG);
			String type = rootEl.attributeValue(SYNC_TYPE);
			if(exMode!=null && exMode.equals(EXE_MODE_SYNC)){
				//判断节点中是否有返回数据的节点 和此节点的返回的内容字段
				if(returnModelIds!=null){
					//多个值，逗号隔开
					String[] reModelArray = returnModelIds.split(",");
					reStr = excuteSync(rootEl,reModelArray);
				}else if(SYNC_TAG.equals(type)){
					reStr= SyncExcutor.execute(rootEl, true);
				}else{
					reStr = excuteSync(rootEl,null);
				}
			}else{
				execcuteAsync(rootEl);
				reStr = ACCEPTED;
			}
		} catch(Throwable e){
			//标示执行服务可以接受新的任务
			signOk();
			// Failures come back inside the return value as FAILED:<message>;stack trace:<trace>
			// rather than as a Thrift exception; excuteSync catches its own errors, so this covers
			// parsing, SyncExcutor and thread start failures.
			reStr = new StringBuilder().append("FAILED:").append(e.getMessage()).append(";").append("stack trace:").append(getStackTrace(e)).toString();
		}
		return reStr;
	}
	
	/**
	 * Runs the whole process on the calling thread and returns the ExecuteResultBean as JSON, with
	 * status FINISHED or FAILED and, on failure, the stack trace in error.
	 */
	public String excuteSync(Element rootEl,String[] reModelArray){
		ExecuteResultBean<Model> reslut = new ExecuteResultBean<Model>();
		signBusy();
		try {
			ProcessImpl porcess = Executor.rProcessExecute(rootEl);
			if(reModelArray!=null ){
				// Every activity is asked for every requested port id, so Models are collected in
				// activity order and then id order; null port values are skipped, and any non-null
				// value that is not a Model makes the run FAILED.
				List<NodeImpl> impls = porcess.getActivities();
				List<Model> modelReses = new ArrayList<Model>();
				for(NodeImpl node : impls){
					for(String returnModelId : reModelArray){
						 Object portValue = node.getPortValue(returnModelId);
						 if(portValue!=null && portValue instanceof Model){
							 modelReses.add((Model) portValue);
						 }else if(portValue!= null){
							 throw new MineException("要求返回的结果 不是Model对象");
						 }
					}
				}
					// The list is set only when ids were requested, even if it is empty; with no
					// ids the JSON carries only the status.
					reslut.setResult(modelReses);
			}
			reslut.setStatus(FINISHED);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			reslut.setStatus(FAILED);
			reslut.setError(getStackTrace(e));
		}
		// Reached after both success and failure, because the catch does not rethrow.
		this.signOk();
		return JSONObject.fromObject(reslut).toString();
	}

	private void signBusy(){
	}
	
	private void signOk(){
		this.isBusy.set(false);;
	}
	/**
	 * Renders the trace into a string through a StringWriter; the first printStackTrace call also
	 * prints it to standard error.
	 */
	private String getStackTrace(Throwable e){
		String errorStr = null;
		StringWriter sw =new StringWriter();
		PrintWriter pWriter = new PrintWriter(sw);
		e.printStackTrace();
		e.printStackTrace(pWriter);
		errorStr = sw.toString();
		return errorStr;
	}
	
	/**
	 * Reads exeId and appName on the caller's thread, then runs the process on a new thread named
	 * appName-exeId; the ExecuteResultBean is stored under exeId only once the run ends.
	 */
	private void execcuteAsync(final Element rootEl) throws DocumentException {
		/*
		 * 用开线程的方式执行运算，结果按exeId保存
		 */
		final String currentProcessExId = rootEl.attributeValue("exeId");
		final String currentProcessName = rootEl.attributeValue("appName");
		Runnable target = new Runnable() {
			public void run() {
				//开始执行任务
				ExecuteResultBean eb = excuteFromElement(rootEl);
				ExexuteResutsManager.put(currentProcessExId,eb);
			}
		};
		Thread thread = new Thread(target,currentProcessName+"-"+currentProcessExId);
		thread.start();
	}

	/**
	 * ProcessAbortedException is caught before Exception so that a stopped process is recorded as
	 * KILLED rather than FAILED, and each branch clears the busy flag.
	 */
	@SuppressWarnings("rawtypes")
	private ExecuteResultBean excuteFromElement(Element root) {
		ExecuteResultBean eb = new ExecuteResultBean<>();
		try {
			signBusy();
			Executor.rProcessExecute(root);
			signOk();
			eb.setStatus(FINISHED);
		}catch (ProcessAbortedException e){
			eb.setStatus(KILLED);
			takeException(eb, e);
			signOk();
		}catch (Exception e) {
			eb.setStatus(FAILED);
			takeException(eb, e);
			signOk();
		}
		return  eb;
	}
	
	/**
	 * Same message;stack trace:<trace> format as execute uses, but without the FAILED: prefix,
	 * since the status field already carries it.
	 */
	private void takeException(ExecuteResultBean eb, Exception e) {
		eb.setError(new StringBuilder().append(e.getMessage()).append(";").append("stack trace:").append(getStackTrace(e)).toString());
	}
	
	/**
	 * para is ignored; the answer depends only on the shared isBusy flag.
	 */
	@Override
	public String getStatus(String para) throws TException {
		if(isBusy.get() ){
			return STATUS_BUSY;
		}else{
			return STATUS_OK;
		}
	}

	/**
	 * para is the exeId of the running process; the local not-found exception is rethrown as the
	 * generated Thrift type of the same name, so the client receives its message and service info.
	 */
	@Override
	public String killJob(String para) throws TException {
		//实例执行的ID 也就是ExeId
		try{
			logger.info("System exit singal, No. "+para);
			ProcessesManager.stop(para);
			return STATUS_OK;
		}catch(TNotFoundInExcutingProcessException e){
			throw new com.valdarex.tempo.mine.server.thrift.gen.TNotFoundInExcutingProcessException(e.getMessage(), e.getServiceInfo());
		}
	}

	@Override
	public String getJobs() throws TException {
		return null;
	}

	@Override
	public String getLog(String para) throws TException {
		return STATUS_OK;
	}

	@Override
	public String getServiceType() throws TException {
		return null;
	}

	/**
	 * 从节点向主节点注册自己的信息
	 */
	@Override
	public String registSlave(MineServerInfo slave) throws TException {
		//注册列表
		SlavesManager.putSlave(slave);
		// Any registration turns this node into a master, which also ends its own default-mode
		// heartbeat loop in MineAsyncServer, since that loop runs only while isMaster is false.
		Configuration.setIsMaster(true);
		return STATUS_OK;
	}

	/**
	 * Only async runs store results here; an unknown exeId, or one whose run has not stored a
	 * result yet, raises a TException instead of returning a value.
	 */
	@Override
	public String getResult(String exeId) throws TException {
		//返回运行结果，
		ExecuteResultBean eb = ExexuteResutsManager.get(exeId);
		if(eb!=null){
			return JSONObject.fromObject(eb).toString();
		}else{
			throw new TException("not found result by exeId:"+exeId);
		}
	}

	@Override
	public List<MineServerInfo> listSlaves() throws TException {
		return SlavesManager.listSlaves();
	}
}
