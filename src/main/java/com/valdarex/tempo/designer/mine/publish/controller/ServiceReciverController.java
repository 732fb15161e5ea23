package com.valdarex.tempo.designer.mine.publish.controller;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowSyncServeService;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.server.sync.em.SyncType;
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager;
import com.valdarex.tempo.mine.server.sync.model.HeartBody;
import com.valdarex.tempo.mine.server.sync.netty.client.ReplyClient;
import com.valdarex.tempo.mine.server.sync.proxy.ProxyClient;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Receives the heartbeats of the published online services (ReplyClient posts one every few
 * seconds to the flow's log URL with "recordServer/log" replaced by "serviceReciver/heartbeat"):
 * id, appId, names, and the runs since the last beat (logs: a JSON array of SyncRuntime, maybe
 * compressed). The runs are stored as the service's log and counts; the appId goes to the service
 * this platform started (ServiceManager), which needs it to stop a service on YARN. The beat of an
 * HTTP service on YARN (type SYNC_ON_YARN) binds the agent's proxy on this machine's service port
 * (localPort) to the driver's address (ip, port).
 * <p>
 * The answer is a quoted string, as ReplyClient reads it: "true:token:&lt;the client codes of the
 * service, etc/tempo.sync.dat&gt;" (the service reloads them when they changed), or "STOP" when
 * the service is not published (any more), which ends the service.
 */
@Controller
@RequestMapping("serviceReciver")
public class ServiceReciverController {

	@Autowired
	private IFlowSyncServeService flowSyncService;

	@RequestMapping(value = "/heartbeat", method = RequestMethod.POST)
	@ResponseBody
	public String heartbeat(@RequestParam Map<String, String> params) {
		String id = params.get("id");
		FlowPublishService service = StringUtils.isBlank(id) ? null : flowSyncService.get(id);
		if (service == null) {
			return quote(ReplyClient.CLIENT_STOP);
		}
		HeartBody body = ServiceManager.monitor(id);
		if (body != null && StringUtils.isNotBlank(params.get("appId"))) {
			body.setAppId(params.get("appId"));
		}
		if (SyncType.SYNC_ON_YARN.name().equals(params.get("type")) && !"true".equals(params.get("stream"))
				&& StringUtils.isNotBlank(params.get("localPort"))) {
			// the agent's proxy on the service port forwards to the driver's address
			ProxyClient proxy = new ProxyClient(params.get("localPort"), id);
			proxy.addFormItem("ip", params.get("ip"));
			proxy.addFormItem("port", params.get("port"));
			proxy.send();
		}
		String logs = params.get("logs");
		if (StringUtils.isNotBlank(logs) && !"[]".equals(logs)) {
			flowSyncService.updateLogs(id, logs);
		}
		String reply = ReplyClient.CLIENT_OK;
		File auth = new File(new File(new File(ServiceManager.getPublishDir(), id), "etc"), ServiceManager.AUTH_FILE);
		if (auth.exists()) {
			reply += ":token:" + ScriptCommUtil.read(auth.getAbsolutePath()).trim();
		}
		return quote(reply);
	}

	private static String quote(String reply) {
		return "\"" + reply + "\"";
	}
}
