/*
 * Manages job queues and the users assigned to them by delegating to IJobQueueService: it creates,
 * edits, deletes and pages queues, pages assigned users, lists users not yet assigned, and adds or
 * deletes assignments. The controller only reshapes input before calling the service, splitting
 * comma-separated ids and turning JSON arrays into lists. Persistence, paging and the result maps
 * come from the service. A separate handler maps a path id to a view name under /queue.
 */
package com.valdarex.tempo.mine.jobproxy.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.mine.jobproxy.model.JobQueue;
import com.valdarex.tempo.mine.jobproxy.model.JobQueueUser;
import com.valdarex.tempo.mine.jobproxy.service.IJobQueueService;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("jobqueue")
public class QueueController {

	/**
	 * Injected service behind every endpoint except the view handler.
	 */
	@Autowired
	private IJobQueueService service;

	@RequestMapping("/view/{id}")
	public ModelAndView index(@PathVariable String id,
			HttpServletRequest request) {
		ModelAndView m = new ModelAndView();

		// The id "index" gives the view /queue/index; any other id, such as "edit", gives
		// /queue/view/edit.
		String url = "/queue/" + id;

		if (!"index".equals(id)) {

			url = "/queue/view/" + id;
		}

		m.addObject("request", request);
		m.setViewName(url);

		return m;

	}

	/**
	 * 保存队列。
	 * 
	 * @param queue
	 *            JobQueue 对象。
	 * @return
	 */
	@RequestMapping(value = "/save", method = RequestMethod.POST)
	@ResponseBody
    public Map<String, Object> add(@RequestJsonParam JobQueue queue) {
        return service.save(queue);
    }

	/**
	 * 修改队列。
	 * 
	 * @param queue
	 *            JobQueue 对象。
	 * @return
	 */
	@RequestMapping(value = "/edit", method = RequestMethod.POST)
	@ResponseBody
    public Map<String, Object> edit(@RequestJsonParam JobQueue queue) {
        return service.edit(queue);
    }

	/**
	 * 根据队列 ID 删除队列。
	 * 
	 * @param ids
	 *            队列 ID 集合。
	 * @return
	 */
	@RequestMapping(value = "/remove", method = RequestMethod.POST)
	@ResponseBody
	public boolean remove(@RequestParam String ids) {
		// Blank or missing ids return false without calling the service. "a,b" becomes two ids; an
		// inner empty entry, as in "a,,b", is kept as an empty string, while trailing empties are
		// dropped by split.
		if (StringUtils.isNotBlank(ids)) {
			String[] idArray = ids.split(",");
			return service.removeQueues(idArray);
		}
		return false;
	}

	/**
	 * 分页获取队列。
	 * 
	 * @param params
	 * @return GridView
	 */
	@RequestMapping(value = "/listQueues", method = RequestMethod.POST)
	@ResponseBody
	public GridView listJob(@RequestParam Map params) {
		GridView view = service.page(params);
		return view;
	}

	/**
	 * 根据队列 ID 获取 JobQueueUser。
	 * 
	 * @param params
	 *            queueId
	 * @return GridView
	 */
	@RequestMapping(value = "/listQueueUser", method = RequestMethod.POST)
	@ResponseBody
	public GridView listQueueUser(@RequestParam Map params) {
		GridView view = service.pageUsers(params);
		return view;
	}

	/**
	 * 根据队列 ID 返回 未选中的 OrgUser。
	 * 
	 * @param params
	 *            队列 ID。
	 * @return
	 */
	@RequestMapping(value = "/listUnSelectUserByQueueId", method = RequestMethod.POST)
	@ResponseBody
	public List<OrgUser> listUnSelectUserByQueueId(@RequestParam Map params) {
		return service.listUnSelectUserByQueueId(params);
	}

	/**
	 * 保存 QueueUser。
	 * 
	 * @param data
	 *            JobQueueUser 集合。
	 * @return
	 */
	@RequestMapping(value = "saveUser", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveUser(@RequestParam Map<String, Object> data) {
		Map<String, Object> result = new HashMap<>();
		// Requires a data parameter holding a JSON array of objects, each expected to carry userId
		// and queueId.
		String json = data.get("data").toString();
		List<Map<String, Object>> list = JSONUtils.json2JavaBean(json,
				List.class);
		List<JobQueueUser> users = new ArrayList<JobQueueUser>();
		for (Map<String, Object> map : list) {
			String userid = MapUtils.getString(map, "userId", null);
			String queueid = MapUtils.getString(map, "queueId", null);
			// Entries with a blank or absent id are skipped without notice, and the response still
			// reports succeed even when none remain and nothing is saved.
			if (StringUtils.isNotBlank(userid) && StringUtils.isNotBlank(queueid)) {
			    JobQueueUser queueUser = new JobQueueUser();
                queueUser.setUserId(userid);
                queueUser.setQueueId(queueid);
				users.add(queueUser);
			}
		}
		// The service is called only when at least one valid user and queue pair was built.
		if (users.size() > 0) {
			service.saveUsers(users);
		}
		result.put("msg", "succeed");
		return result;
	}

	/**
	 * 删除 QueueUser
	 * 
	 * @param data
	 *            ids: QueueUser ID 集合
	 * @return
	 */
	@RequestMapping(value = "deleteUsers", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> deleteUserRoles(
			@RequestParam Map<String, Object> data) {
		Map<String, Object> result = new HashMap<>();
		// data must hold a JSON array of assignment ids.
		List<String> ids = JSONUtils.json2JavaBean(data.get("data").toString(),
				List.class);
		int num = service.deleteUsers(ids);
		// The message follows the service's returned count, so deleting zero rows, for example
		// with unknown ids, gives fail.
		if (num > 0) {
			result.put("msg", "succeed");
		} else {
			result.put("msg", "fail");
		}
		return result;
	}

}
