/*
 * Exposes published flows as a SOAP service. execute forwards a service id and JSON parameters to
 * IFlowPublishServiceService, status reports an execution's state, and kill stops the running
 * processes tied to an execution id. status first checks the stored execution record and then the
 * in-memory process registry.
 */
package com.valdarex.tempo.designer.mine.publish.ws.impl;

import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceService;
import com.valdarex.tempo.designer.mine.publish.ws.IFlowPublishWebService;
import com.valdarex.tempo.designer.mine.service.IMineProcessService;
import com.valdarex.tempo.mine.jobproxy.MineProcess;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

// CHECKSTYLE:OFF
@Component
@Service("flowPublishWebService")
@WebService(name="flowPublishWebService",serviceName="flowPublishWebService",targetNamespace="http://localhost:8080/ws/flowPublishWebService")
public class FlowPublishWebService implements IFlowPublishWebService {
	// CHECKSTYLE:ON
	@Autowired
	private IFlowPublishServiceService service;
	@Autowired
	private IMineProcessService proceesService;

	@Override
	@WebMethod
	public String execute(@WebParam(name="serviceId",targetNamespace="http://localhost:8080/ws/flowPublishWebService")  String serviceId,
                          @WebParam(name="params",targetNamespace="http://localhost:8080/ws/flowPublishWebService") String params) {
		// A blank serviceId is rejected with a RuntimeException. Blank params reach the service as
		// a null map, and the third argument is always an empty string.
		if (StringUtils.isNotBlank(serviceId)) {
			Map ps = null;
			if (StringUtils.isNotBlank(params)) {
				ps = (Map) JSONUtils.json2JavaBean(params, Map.class);
			}
			return service.execute(serviceId, ps, "");
		}
		throw new RuntimeException("not provide serviceId");
	}

	@Override
	public String status(@WebParam(name="exeId",targetNamespace="http://localhost:8080/ws/flowPublishWebService") String exeId) {
		Map<String, String> param = new HashMap<String, String>();
		// The execution id is passed to the status query under the key "exid".
		param.put("exid", exeId);
		AppInfo info = proceesService.getExecuteStatus(param);
		if (info != null) {
			return info.getStatus();
		}
		// When no stored status exists, a live process registered under this id supplies the name
		// of its status enum.
		MineProcess process = TempoJobProcessManager.getProcessesInAll(exeId);
		if (process != null) {
			MineProcess.EPROCESS_STATUS status = process.getProcessStatus();
			return status.name();
		}
		// If neither source knows the id, the caller gets a localized error message instead of a
		// status value.
		return I18nUtils.getMineI18nValue("service_exception");
	}

	@Override
	public void kill(@WebParam(name="exeId",targetNamespace="http://localhost:8080/ws/flowPublishWebService") String exeId) {
		Map<String, MineProcess> ps = TempoJobProcessManager
				.getAllProcesses();
		if (null != ps && ps.size() > 0) {
			Set<String> keySet = ps.keySet();
			for (String key : keySet) {
				// Matching is by prefix, so every process whose key begins with exeId is killed,
				// and an empty exeId matches every key. A failed kill is printed, and the loop
				// moves on to the next key.
				if (key.startsWith(exeId)) {
					try {
						SparkSubmitterProxy.kill(key);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
