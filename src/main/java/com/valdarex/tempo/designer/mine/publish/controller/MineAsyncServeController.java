/*
 * Spring MVC endpoints under mine/async for a published asynchronous flow service: a JSON metadata
 * lookup, a download of generated Java client code, and a test dialog view. Each handler looks up
 * flow metadata and the service record through IFlowSyncServeService by the id parameter. It also
 * picks an auth token from the records that IFlowPublishServiceService returns for the same id.
 * Handlers keep no state between calls besides the two injected services.
 */
package com.valdarex.tempo.designer.mine.publish.controller;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceService;
import com.valdarex.tempo.designer.mine.publish.service.IFlowSyncServeService;
import com.valdarex.tempo.designer.mine.utils.CodeMaker;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 异步服务配置
 *
 */
@Controller
@RequestMapping(value = "mine/async")
public class MineAsyncServeController {
	
	/**
	 * Supplies flow metadata maps and the published service record for a given id.
	 */
	@Autowired
	private IFlowSyncServeService flowSyncService;
	
	/**
	 * Supplies the auth code records attached to a published service id.
	 */
	@Autowired
	private IFlowPublishServiceService flowPublishServiceService;

	/**
	 * 获取流程元数据信息
	 * @param flowid
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/metadata", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> metadata(@RequestParam String flowid, @RequestParam String id) {
		// The map goes back unchanged and @ResponseBody serializes it as the response body.
		Map<String, Object> meta = flowSyncService.getFlowMeta(id);
		return meta;
	}

    /**
     * No method is set on this mapping, so any HTTP method reaches it; the async-client-code.ftl
     * template is filled and returned as an AsyncClient.java attachment.
     */
    @RequestMapping(value = "/clientcode")
    public void clientCode(@RequestParam String flowid, @RequestParam String id, HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> meta = flowSyncService.getFlowMeta(id);
        Map<String,Object> param = new HashMap<String,Object>();
        List<TempoApiCodeInfo> auths = flowPublishServiceService.getServiceAuths(id);
        // The last entry with status "1" wins, e.g. statuses ["1","0","1"] pick the third; with no
        // match, a null list or an empty list, an empty TempoApiCodeInfo is put so the template
        // always finds a token object.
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
        param.put("service", service);
        param.put("contextPath", request.getContextPath());
        param.put("address",  request.getScheme() + "://"+ request.getServerName() +":" + request.getServerPort());
        String code = CodeMaker.process("/mine/publish/view/async-client-code.ftl", param);
        PrintWriter out = null;
        try {
            out = response.getWriter();
            // reset() discards any buffered output and earlier headers before the attachment
            // headers are set.
            response.reset();
            response.setHeader("Content-disposition", "attachment;filename=AsyncClient.java");
            response.setContentType("text/plain;charset=utf-8");
            out.write(code);
        } catch (Exception e) {
            e.printStackTrace();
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
		ModelAndView view = new ModelAndView();
		// Unlike clientCode, every status-"1" entry is also gathered into tokens so the view can
		// list all active ones, while "token" still holds the last active entry.
		List<TempoApiCodeInfo> auths = flowPublishServiceService.getServiceAuths(id);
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
        view.addObject("service", service);
        view.addObject("tokens", tokens);
		// The view name is resolved by the application's configured view resolver.
		view.setViewName("/mine/publish/view/async-test");
		return view;
	}
}
