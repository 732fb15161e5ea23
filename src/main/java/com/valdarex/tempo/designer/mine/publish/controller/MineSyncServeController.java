/*
 * Spring MVC endpoints under mine/sync that publish a flow as a synchronous data service. They
 * start and stop the service process through ServiceManager and check whether it is alive. They
 * serve metadata, generated client code, the client SDK and runtime jars, and a test dialog whose
 * form posts sample rows to the running service through MineClient. They also read or download the
 * service's errout.log and stdout.log, kept under <publishDir>/<id>/logs. Service records come
 * from IFlowSyncServeService by id, and the auth records from IFlowPublishServiceService feed both
 * the token shown to users and the auth saved before a start.
 */
package com.valdarex.tempo.designer.mine.publish.controller;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowSyncServeService;
import com.valdarex.tempo.designer.mine.utils.CodeMaker;
import com.valdarex.tempo.designer.mine.utils.FileWriter;
import com.valdarex.tempo.designer.mine.utils.MineClientSdk;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.jobproxy.utils.FileUtils;
import com.valdarex.tempo.mine.operator.datameta.Attribute;
import com.valdarex.tempo.mine.server.client.Column;
import com.valdarex.tempo.mine.server.client.DataType;
import com.valdarex.tempo.mine.server.client.Dataset;
import com.valdarex.tempo.mine.server.client.MineClient;
import com.valdarex.tempo.mine.server.client.Row;
import com.valdarex.tempo.mine.server.client.thrift.ExecuteResultBean;
import com.valdarex.tempo.mine.server.sync.manager.ServiceManager;
import com.valdarex.tempo.mine.server.sync.model.HeartBody;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.utils.I18nUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 数据服务视图(开放服务发布)
 *
 */
@Controller
@RequestMapping(value = "mine/sync")
public class MineSyncServeController {

	/**
	 * Shared by all instances; used for start/stop progress and for download errors.
	 */
	private static Logger LOG = Logger.getLogger(MineSyncServeController.class);
	
	@Autowired
	private IFlowSyncServeService flowSyncService;
	
	@Autowired
	private IFlowPublishServiceService flowPublishServiceService;

	/**
	 * 启动或停止实时服务
	 * @param flowId
	 * @param id
	 * @param status
	 * @param mode
	 * @param cpu
	 * @param mem
	 */
	@RequestMapping(value="/operate",method={RequestMethod.POST})
	@ResponseBody
    public void operate(@RequestParam String flowId, @RequestParam String id,@RequestParam String status,@RequestParam String mode,@RequestParam String cpu,@RequestParam String mem){
		FlowPublishService service = flowSyncService.get(id);
		// mode selects which ServiceManager implementation runs the service.
		ServiceManager manager = ServiceManager.getManager(mode);
		// Only the exact value "NONE" takes the start path; every other status value, null
		// included, goes to stop.
		if("NONE".equals(status)){
			LOG.info("Try to test first...");
			// Probes host and port first so an already running service is not started a second
			// time; in that case the request only writes a log line.
			if(manager.test(service.getId(), service.getServiceHost(), service.getServicePort())){
				LOG.info("The service is running. No."+id);
			}else{
				// The service's auth records are serialized as a JSON array and stored through
				// saveAuth; the key it returns is handed to start so the launched service can find
				// them.
				List<TempoApiCodeInfo> list = flowPublishServiceService.getServiceAuths(id);
				String encrypt = JSONArray.fromObject(list).toString();
				String key = manager.saveAuth(id,flowId,encrypt);
				LOG.info("Try to start service");
				// cpu and mem are forwarded to start as the raw request strings, with no parsing
				// here.
				Map<String,Object> param = new HashMap<String,Object>();
				param.put("mem", mem);
				param.put("cpu", cpu);
				manager.start(service.getId(), service.getName(), service.getServiceHost(), service.getServicePort(), key,param );
				// Called only after start returns, and only on the start path.
				flowSyncService.updateResultType(service.getId());
			}
		}else{
			// When getManager gives null for the mode, nothing is stopped and an error is logged.
			if(manager!=null){
				manager.stop(service.getId(), service.getServiceHost(), service.getServicePort());
			}
			else{
				LOG.error("Unreachable function area.");
			}
		}
	}
	
	@RequestMapping(value="/isalive",method={RequestMethod.POST})
	@ResponseBody
    public boolean isAlive(@RequestParam String flowId,@RequestParam String id){
		FlowPublishService service = flowSyncService.get(id);
		// An unknown id reports "not alive" rather than raising an error.
		if(service==null){
			return false;
		}
		// Liveness is judged from the stored service id, host and port, not from the flowId
		// parameter.
		return ServiceManager.isLive(service.getId(), service.getServiceHost(), service.getServicePort());
	}
	
	/**
	 * 获取流程元数据信息
	 * @param flowid
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/metadata", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> metadata(@RequestParam String flowid, @RequestParam String id) {
		Map<String, Object> meta = flowSyncService.getFlowMeta(id);
		return meta;
	}

    @RequestMapping(value = "/clientcode")
    public void clientCode(@RequestParam String flowid, @RequestParam String id, HttpServletResponse response) {
        Map<String, Object> meta = flowSyncService.getFlowMeta(id);
        // Metadata columns are keyed "0","1",... and read in that order, so keys must run from 0
        // to size-1 without gaps. Each value is a pipe-separated string of at least four fields,
        // e.g. "a|b|c|d" at key "0" becomes Attribute("a","b","c","d",0). A missing key or fewer
        // than four fields throws.
        Map<String,Object> metadata = (Map<String,Object>)meta.get("metadata");
        List<Attribute> columns = new ArrayList<Attribute>();
        for(int i=0;i<metadata.size();i++){
        	String param = (String)metadata.get(String.valueOf(i));
        	// split takes a regex, so the pipe is escaped to split on a literal '|'.
        	String[] f = param.split("\\|");
        	Attribute a = new Attribute(f[0], f[1], f[2], f[3],i);
        	columns.add(a);
        }
        Map<String,Object> param = new HashMap<String,Object>();
        // Same token rule as elsewhere: the last status-"1" entry wins, otherwise an empty
        // TempoApiCodeInfo is used.
        List<TempoApiCodeInfo> auths = flowPublishServiceService.getServiceAuths(id);
        if (auths != null && auths.size() > 0) {
            TempoApiCodeInfo tmp = null;
            for (TempoApiCodeInfo tac : auths) {
                if ("1".equals(tac.getStatus())) {
                    tmp = tac;
                }
            }
            if(tmp!=null){
            	param.put("token", tmp);
            }else{
            	param.put("token", new TempoApiCodeInfo());
            }
        } else {
        	param.put("token",new TempoApiCodeInfo());
        }
        FlowPublishService service = flowSyncService.get(id);
        
        param.put("name", meta.get("name"));
        param.put("columns", columns);
        param.put("service", service);
        // Renders sync-client-code.ftl with the column list, token and service record into Java
        // source sent as ClientTest.java.
        String code = CodeMaker.process("/mine/publish/view/sync-client-code.ftl", param);
        PrintWriter out = null;
        try {
            out = response.getWriter();
            response.reset();
            response.setHeader("Content-disposition", "attachment;filename=ClientTest.java");
            response.setContentType("text/plain;charset=utf-8");
            out.write(code);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
	
	/**
	 * 数据服务开放监测用例
	 * @param flowid
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/testdialog", method = RequestMethod.POST)
	public ModelAndView testDialog(@RequestParam String flowid, @RequestParam String id) {
		Map<String, Object> meta = flowSyncService.getFlowMeta(id);
		Map<String, Object> metadata = (Map<String, Object>) meta.get("metadata");
		// Column parsing matches clientCode: the keys must be contiguous and each value must hold
		// at least four pipe-separated fields.
		List<Attribute> columns = new ArrayList<Attribute>();
		for (int i = 0; i < metadata.size(); i++) {
			String param = (String) metadata.get(String.valueOf(i));
			String[] f = param.split("\\|");
			Attribute a = new Attribute(f[0], f[1], f[2], f[3], i);
			columns.add(a);
		}
		ModelAndView view = new ModelAndView();
		List<TempoApiCodeInfo> auths = flowPublishServiceService.getServiceAuths(id);
		// Collects every active (status "1") auth entry for the view, while "token" keeps only the
		// last one.
		List<TempoApiCodeInfo> tokens= new ArrayList<TempoApiCodeInfo>();
		if (auths != null && auths.size() > 0) {
			TempoApiCodeInfo tmp = null;
			for (TempoApiCodeInfo tac : auths) {
				if ("1".equals(tac.getStatus())) {
					tmp = tac;
					tokens.add(tac);
				}
			}
			if(tmp!=null){
				view.addObject("token", tmp);
			}else{
				view.addObject("token", new TempoApiCodeInfo());
			}
		} else {
			view.addObject("token",new TempoApiCodeInfo());
		}
		FlowPublishService service = flowSyncService.get(id);
		view.addObject("name", meta.get("name"));
        view.addObject("columns", columns);
        view.addObject("service", service);
        view.addObject("tokens", tokens);
		view.setViewName("/mine/publish/view/sync-test");
		return view;
	}
	
	/**
	 * 数据服务开放监测用例: 用测试数据调用服务
	 * @param id
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/example/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ExecuteResultBean<Dataset> metadata(@PathVariable String id, @RequestParam Map<String,Object>param) {
		FlowPublishService service = flowSyncService.get(id);
		String clientCode = (String)param.get("sync-test-data-clientcode");
		String skcode = (String)param.get("sync-test-data-skcode");
		String serviceAddress = (String)param.get("serviceAddress");
		String host = service.getServiceHost();
		String port = service.getServicePort();
		// serviceAddress overrides the stored host and port only when it splits into exactly two
		// parts on ':'. For example, "somehost:9090" gives host somehost and port 9090, while
		// "somehost" alone keeps the stored values.
		if(StringUtils.isNotBlank(serviceAddress)){
			String[] ads = serviceAddress.split(":");
			if(ads.length==2){
				host = ads[0];
				port = ads[1];
			}
		}
		// Integer.parseInt throws NumberFormatException when the port is blank or not numeric.
		MineClient mc = new MineClient(host,Integer.parseInt(port));
		mc.setClientCode(clientCode);
		mc.setSkCode(skcode);
		// A missing name parameter yields the dataset name "null" through String.valueOf.
		Dataset set = new Dataset(String.valueOf(param.get("sync-test-data-name")));
		// Column checking is turned off, so row keys need not match the declared columns; only
		// "id" is declared.
		set.setCheckColumn(false);
		// The control keys must be removed before the copy loop below, or they would be sent as
		// data fields.
		param.remove("sync-test-data-name");
		param.remove("sync-test-data-clientcode");
		param.remove("sync-test-data-skcode");
		param.remove("serviceAddress");
		set.AddColumn(new Column("id", DataType.STRING));
		Row row = new Row();
		for(Map.Entry<String, Object> entry:param.entrySet()){
			row.put(entry.getKey(), entry.getValue());
		}
		set.addRow(row);
		mc.addDataset(set);
		// Posts the dataset to the running service and returns its result, which @ResponseBody
		// serializes to the caller.
		ExecuteResultBean<Dataset> r = mc.post();
		return r;
	}
	
	/**
	 * 查看服务日志
	 * @param id
	 * @param response
	 * @param type
	 * @return
	 */
	@RequestMapping(value = "/servicelog/{id}", method = RequestMethod.GET)
	public ModelAndView serviceLog(@PathVariable String id, HttpServletResponse response,@RequestParam(required=false) String type) {
		ModelAndView view = new ModelAndView();
		String base = ServiceManager.getPublishDir();
		File flowDir = new File(base, id);
		File logDir = new File(flowDir, "logs");
		String log = "errout.log";
		// A type of "std" selects stdout.log; any other value, or none, shows errout.log.
		if("std".equals(type)){
			log = "stdout.log";
		}
		File errout = new File(logDir, log);
		if(errout.exists()){
			long size = errout.length();
			// Passes a size of 1024*1024 = 1,048,576 and utf-8 to the helper. size holds the whole
			// file length so the view can show it next to the read portion. When the file is
			// absent, neither attribute is set.
			String content = FileUtils.readBySizeFromTail(errout, 1024*1024, "utf-8");
			view.addObject("size", size);
			view.addObject("content", content);
		}
		view.setViewName("/mine/publish/view/log");
		return view;
	}

	/**
	 * 下载client api使用工具
	 * @param id
	 * @param response
	 */
    @RequestMapping(value="/sdk",method={RequestMethod.GET})
    public void downloadSdk(@RequestParam String id,HttpServletResponse response) {
    		// genSdk returns a file path, which is opened and streamed back under that file's own
    		// name.
    		String sdk = MineClientSdk.genSdk();
        OutputStream out = null;
        InputStream in = null;
        try {
        	File sdkFile = new File(sdk);
        	in = new FileInputStream(sdkFile);
            out = response.getOutputStream();
            // reset() clears any buffered output and earlier headers before the attachment headers
            // are applied.
            response.reset();
            response.setHeader("Content-disposition", "attachment;filename=" + sdkFile.getName());
            response.setContentType("application/octet-stream");
            // Copies the whole SDK file to the response; both streams are closed quietly in
            // finally.
            IOUtils.copy(in, out);

        } catch (Exception e) {
            e.printStackTrace();
            LOG.error(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

	/**
	 * 实时服务管理器界面
	 * @param request
	 * @return
	 */
    @RequestMapping(value={"/all"},method={RequestMethod.POST})
    public ModelAndView all(HttpServletRequest request) {
        ModelAndView view = new ModelAndView();
        // The request object itself is put into the model for the online view.
        view.addObject("request", request);
        view.setViewName("/mine/publish/view/online");
        Map<String,Object> i18ns = loadi18nPlugins(request);
        // The i18n entries are embedded in the page as one JSON string.
        view.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return view;
    }
    
	/**
	 * 加载 i18n 属性文件
	 * @param request
	 */
	private Map<String,Object> loadi18nPlugins(HttpServletRequest request) {
		// Loads only the "mine" and "jobproxy" i18n groups for the current request.
		Map<String,Object> i18ns = I18nUtils.listI18n(request,new String[]{"mine","jobproxy"});
		return i18ns;
	}
    
	/**
	 * 访问实时服务器
	 * @param request
	 * @return
	 */
    @RequestMapping(value={"/allprocess"},method={RequestMethod.POST})
    @ResponseBody
    public List<HeartBody> allprocess(HttpServletRequest request) {
    		// Returns ServiceManager's list of heartbeat records for online services, serialized
    		// as JSON.
    		List<HeartBody> list = ServiceManager.online();
        return list;
    }
    
	/**
	 * 实时服务运行日志
	 * @param id
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/onlinelog/{id}", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> onlinelog(@PathVariable String id,HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		String base = ServiceManager.getPublishDir();
		File flowDir = new File(base, id);
		File logDir = new File(flowDir, "logs");
		File errout = new File(logDir, "errout.log");
		File stdout = new File(logDir, "stdout.log");
		// A key appears only when its log file exists, so an empty map means neither log is
		// present.
		if(errout.exists()){
			String content = FileUtils.readBySizeFromTail(errout, 1024 * 1024, "utf-8");
			map.put("stdError",content);
		}
		if(stdout.exists()){
			String content = FileUtils.readBySizeFromTail(stdout, 1024 * 1024, "utf-8");
			map.put("stdOut",content);
		}
		return map;
	}
    
	/**
	 * 下载实时服务运行日志
	 * @param id
	 * @param response
	 */
	@RequestMapping(value = "/downloadonlinelog/{id}", method = RequestMethod.POST)
    public void downloadonlinelog(@PathVariable String id,HttpServletResponse response) {
		String base = ServiceManager.getPublishDir();
		File flowDir = new File(base, id);
		File logDir = new File(flowDir, "logs");
		File errout = new File(logDir, "errout.log");
		File stdout = new File(logDir, "stdout.log");
		OutputStream os = null;
		try{
			os = response.getOutputStream();
			// The name is URL-encoded in UTF-8, so id "a b" yields "a+b_all.log".
			response.setHeader("Content-disposition", "attachment;filename="+URLEncoder.encode(id+"_all.log", "utf-8"));
        	response.setContentType("text/plain;charset=utf-8");
			// Empty or absent logs add nothing; each present log gets the same tail size limit as
			// onlinelog.
			if(errout.exists() && errout.length()>0l){
				String content = FileUtils.readBySizeFromTail(errout, 1024 * 1024, "utf-8");
				os.write(content.getBytes("utf-8"));
			}
			// The separator is always written, even when both logs are absent, so the download is
			// never empty.
			os.write("=======================\n".getBytes());
			if(stdout.exists() && stdout.length()>0l){
				String content = FileUtils.readBySizeFromTail(stdout, 1024 * 1024, "utf-8");
				os.write(content.getBytes("utf-8"));
			}
			os.flush();
		}catch(Throwable e){
			e.printStackTrace();
		}finally{
			try {
				os.close();
			} catch (IOException e) {
			}
		}
		return ;
	}


	/**
	 * 下载运行依赖包
	 * @param response
	 */
	@RequestMapping(value = "/downloadRuntimeJars", method = RequestMethod.POST)
	public void downloadRuntimeJars(HttpServletResponse response){
		// Builds a zip of the runtime jars and streams that file to the response.
		String runtimeFile = MineClientSdk.zipRuntimeJars();
		FileWriter.write(response,runtimeFile);
	}

	/**
	 * 打包下载流程文件和模型, 下载后删除临时压缩包
	 * @param id
	 * @param response
	 */
	@RequestMapping(value = "/downloadSyncResource/{id}", method = RequestMethod.POST)
	public void downloadSyncResource(@PathVariable String id, HttpServletResponse response){
		// The temporary zip is deleted only after FileWriter.write returns, so the file must not
		// be removed earlier.
		String file = flowSyncService.zipFlowXmlAndModel(id);
		FileWriter.write(response,file);
		ScriptCommUtil.deleteFile(file);
	}
	
}
