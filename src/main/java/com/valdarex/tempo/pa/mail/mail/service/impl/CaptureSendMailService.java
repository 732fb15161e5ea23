/*
 * Runs one mail round for a set of subscription ids: it clears the capture image folder, marks the
 * cache flag send_mail_status_cache busy, loads users and resources through the DAO, queues
 * screenshot jobs for scene resources and starts the capture service, then groups subscriptions by
 * their main resource into mail tasks handed to a SendMailThread. A watcher thread clears the flag
 * two minutes after the capture service reports shutdown, and isComplete reads that flag, so
 * callers can poll it before starting another round. The capture folder and the lazily loaded
 * request path are shared by the capture beans and the mail thread.
 */
package com.valdarex.tempo.pa.mail.mail.service.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.mail.manager.model.MailInfo;
import com.valdarex.tempo.mail.manager.service.IMailService;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.pa.mail.mail.dao.ICaptureSendMailDao;
import com.valdarex.tempo.pa.mail.mail.service.ICaptureSendMailService;
import com.valdarex.tempo.pa.mail.mail.util.TokenUtil;
import com.valdarex.tempo.portal.model.SubResourceModel;
import com.valdarex.tempo.portal.model.SubUserInfoModel;
import com.valdarex.tempo.portal.subscribe.ScreenCaptureService;
import com.valdarex.tempo.portal.subscribe.SendMailThread;
import com.valdarex.tempo.portal.subscribe.bean.CaptureBean;
import com.valdarex.tempo.portal.subscribe.bean.MailTask;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
public class CaptureSendMailService implements ICaptureSendMailService {

	@Autowired
	private ICaptureSendMailDao captureSendMailDao;
	@Autowired
	private IMailService mailService;
	private String requestPath = null;

	private Logger logger = Logger.getLogger(CaptureSendMailService.class);

	@Override
	public void captureSendMails(List<String> subscribeIds) {
		// The old images are cleared before the busy flag is set. Only files inside are removed,
		// and the folder is kept. The flag goes back to 0 only in detectMailSendAfter, which is also
		// started if a step fails before mailing starts.
		delFolder(tmpdir());
		// 标记 不可截取
		SysCacheServiceFacade.put("send_mail_status_cache", 1);
		// Stays true until sendMail returns, because sendMail itself starts the flag watcher; the
		// catch thus starts one only for a RuntimeException thrown before that point, so a round
		// ending normally or with such an exception starts exactly one watcher.
		boolean resetPending = true;
		try {
			// 准备邮件信息
			Map<String, OrgUser> userInfos = captureSendMailDao.listUserInfos(subscribeIds);
			Map<String, List<RuntimeResource>> listResources = captureSendMailDao.listResources(subscribeIds);

			// 截图
			capture(listResources);

			// 拼发送邮件内容
			// 发邮件
			sendMail(userInfos, listResources, subscribeIds);
			resetPending = false;

			// 改标志位,已发送
			captureSendMailDao.updateSubscribeSend(subscribeIds);
		} catch (RuntimeException e) {
			if (resetPending) {
				detectMailSendAfter();
			}
			throw e;
		}
	}

	@Override
	public boolean isComplete() {
		Object isComplete = SysCacheServiceFacade.get("send_mail_status_cache");
		// A missing flag or 0 counts as complete; any other integer means a round is still
		// running, and text that is not an integer throws NumberFormatException.
		return isComplete == null || Integer.parseInt(isComplete.toString()) == 0 ? true : false;
	}

	@Override
	public void capture(Map<String, List<RuntimeResource>> listResources) {
		ScreenCaptureService server = ScreenCaptureService.getInstance();
		// A set, so a scene reached through several subscriptions is captured once; each entry is
		// parentId/code.
		Set<String> urls = new HashSet<String>();
		for (Map.Entry<String, List<RuntimeResource>> entry : listResources.entrySet()) {
			List<RuntimeResource> res = entry.getValue();
			for (RuntimeResource r : res) {
				// 只需要对scene进行截图
				if (r.getType().equals("scene")) {
					// Scenes for which hasDynamicPrivilege is true are left out of capture.
					if (hasDynamicPrivilege(r)) {
						continue;
					}
					String url = r.getParentId() + "/" + r.getCode();
					urls.add(url);
				}
			}
		}
		// More than 10 URLs are split into exactly 10 batches, the first size % 10 of them one
		// larger; for 23 URLs num is 2 and extra 3, so batches hold 3, 3, 3 and then seven of 2,
		// covering all 23.
		if (urls.size() > 10) {
			// 超过10个地址时分成10组,每组一个截图任务
			int num = urls.size() / 10;
			int extra = urls.size() % 10;
			int start = 0;
			int end = 0;
			// The order comes from the HashSet, so which URLs share a batch can differ between
			// runs.
			String[] us = urls.toArray(new String[] {});
			for (int i = 0; i < 10; i++) {
				start = end;
				end += num;
				if (extra > 0) {
					end++;
					extra--;
				}
				String[] s = new String[end - start];
				int f = 0;
				for (int j = start; j < end; j++) {
					s[f] = us[j];
					f++;
				}
				server.add(getCaptureBean(s));
			}
		} else {
			// With 10 or fewer URLs each gets its own bean; with none, start is still called with
			// nothing queued.
			for (String url : urls) {
				server.add(getCaptureBean(new String[] { url }));
			}
		}
		server.start();
	}

	@Override
	public void saveSubscribeSend(List<String> subscribes) {
		captureSendMailDao.saveSubscribeSend(subscribes);
	}

	private void sendMail(Map<String, OrgUser> userInfos, Map<String, List<RuntimeResource>> listResources,
			List<String> subscribeIds) {
		// Tasks are keyed by main resource code or id; res2Subs groups subscription ids under one
		// main key, and hasDyncRes holds keys whose mail goes out without a resource list.
		MailInfo mail = mailService.listMailInfo();
		Map<String, MailTask> tasks = new HashMap<String, MailTask>();
		Map<String, List<String>> res2Subs = new HashMap<String, List<String>>();
		List<String> hasDyncRes = new ArrayList<String>();

		for (Map.Entry<String, List<RuntimeResource>> result : listResources.entrySet()) {
			String subId = result.getKey();
			List<RuntimeResource> res = result.getValue();
			// 是dashboard时,要过滤无权限的场景
			if (res.size() > 1) {
				// Only entries after the first are tested; any hit records the first entry's code
				// if it is a report, otherwise its id. A single-entry list records its own code.
				for (int i = 1; i < res.size(); i++) {
					RuntimeResource rs = res.get(i);
					// 无权限的场景不发邮件
					if (hasDynamicPrivilege(rs)) {
						if (res.get(0).getType().equals("report")) {
							hasDyncRes.add(res.get(0).getCode());
						} else {
							hasDyncRes.add(res.get(0).getId());
						}

					}

				}
			} else {
				RuntimeResource rs = res.get(0);
				if (hasDynamicPrivilege(rs)) {
					hasDyncRes.add(rs.getCode());
				}
			}
			// Main key is the code for a scene or report and the id otherwise, so subscriptions to
			// the same resource fall into one group and one task.
			RuntimeResource first = res.get(0);
			String mainId = first.getId();
			if ("scene".equals(first.getType()) || "report".equals(first.getType())) {
				mainId = first.getCode();
			}
			if (res2Subs.get(mainId) == null) {
				res2Subs.put(mainId, new ArrayList<String>());
			}
			List<String> s = res2Subs.get(mainId);
			// A subscription id is kept once per group.
			if (s.indexOf(subId) == -1) {
				s.add(subId);
			}
		}
		// 将资源id转换成主id 和 它对应的subScribe的id的集合

		for (Map.Entry<String, List<String>> map : res2Subs.entrySet()) {
			String code = map.getKey();
			List<String> subs = map.getValue();
			// The first subscription's list stands for the whole group and is deduplicated and
			// reordered in place, which also changes that entry of listResources.
			List<RuntimeResource> res = listResources.get(subs.get(0));
			sortRuntimeResource(res);
			RuntimeResource firstRe = res.get(0);
			MailTask task = new MailTask();
			task.setCode(code);
			task.setContextPath(getContextPath());
			task.setName(firstRe.getName());
			task.setType(firstRe.getType());
			List<OrgUser> users = new ArrayList<OrgUser>();
			for (String sub : subs) {
				OrgUser vu = userInfos.get(sub);
				// Users missing from userInfos are skipped, so a task can have fewer users than
				// subscriptions.
				if (vu != null) {
					users.add(vu);
				}
			}
			task.setUsers(tranUser(users));
			// Keys recorded in hasDyncRes get no resource list on the task.
			if (hasDyncRes.indexOf(code) == -1) {
				task.setRes(tranRes(res));
			}

			// Scenes and reports are shown under parentId/code and others under their id; the task
			// map key follows the same rule, so a later group with the same key replaces the
			// earlier task.
			if ("scene".equals(firstRe.getType()) || "report".equals(firstRe.getType())) {
				task.setVisitPath(task.getContextPath() + "/publish/show/" + firstRe.getParentId() + "/"
						+ firstRe.getCode());
				tasks.put(firstRe.getCode(), task);
			} else {
				task.setVisitPath(task.getContextPath() + "/publish/show/" + firstRe.getId());
				tasks.put(firstRe.getId(), task);
			}

			List<String> userNames = new ArrayList<String>();
			for (SubUserInfoModel m : task.getUsers()) {
				userNames.add(m.getUserName());
			}
			logger.info("资源'" + task.getName() + "'需要发送给用户 : " + StringUtils.join(userNames, ","));
		}

		// Mail goes out on its own thread using the capture folder, and the flag watcher starts at
		// once, waiting for capture shutdown rather than for the mail thread.
		Thread t = new Thread(new SendMailThread(tasks, mail, null, tmpdir()));
		t.start();
		detectMailSendAfter();
	}

	private void sortRuntimeResource(List<RuntimeResource> resources) {
		// 将dashboard去重
		List<String> ids = new ArrayList<String>();
		// Walking from the end keeps the last occurrence of each id and removes earlier ones; ids
		// [a, b, a] become [b, a].
		for (int i = resources.size() - 1; i > -1; i--) {
			String id = resources.get(i).getId();
			if (ids.indexOf(id) == -1) {
				ids.add(id);
			} else {
				resources.remove(i);
			}
		}
		// 再注意排序
		Collections.sort(resources, new Comparator<RuntimeResource>() {
			@Override
			public int compare(RuntimeResource o1, RuntimeResource o2) {
				// Reports sort before all other types, and other pairs order by ascending sort
				// value; Collections.sort is stable, so equal entries keep their deduplicated
				// order.
				if (o1.getType().equals("report")) {
					return o2.getType().equals("report") ? 0 : -1;
				}
				if (o2.getType().equals("report")) {
					return 1;
				}
				return o1.getSort().intValue() - o2.getSort().intValue();
			}
		});
	}

	private List<SubUserInfoModel> tranUser(List<OrgUser> users) {
		List<SubUserInfoModel> userModels = new ArrayList<SubUserInfoModel>();
		for (OrgUser user : users) {
			SubUserInfoModel model = new SubUserInfoModel();
			model.setEmail(user.getEmail());
			model.setUserCode(user.getCode());
			model.setUserId(user.getUserId());
			model.setUserName(user.getUserName());
			userModels.add(model);
		}
		return userModels;
	}

	@Override
	public boolean hasDynamicPrivilege(RuntimeResource r) {
		// 如果该资源有资源目录,直接判断该属性,
		if("1".equals(r.getHasResourceTree())){
			return true;
		}else{
			return DSUtil.hasDynamicPrivilege(r.getTables(), r.getParentId());
		}
	}

	private List<SubResourceModel> tranRes(List<RuntimeResource> res) {
		List<SubResourceModel> models = new ArrayList<SubResourceModel>();
		// 只有一个资源的时候订阅其本身
		int size = res.size();
		// With several entries the first is skipped and the rest get isSub 0; a lone entry is
		// listed itself with isSub 1. For [report, s1, s2] the result holds s1 and s2, and an
		// empty list gives an empty result.
		int isSub = size > 1 ? 0 : 1;
		for (int i = size > 1 ? 1 : 0; i < res.size(); i++) {
			SubResourceModel model = new SubResourceModel();
			RuntimeResource re = res.get(i);
			model.setIsSub(isSub);
			model.setResCode(re.getCode());
			model.setResId(re.getId());
			model.setResName(re.getName());
			model.setResType(re.getType());
			model.setResParentId(re.getParentId());
			models.add(model);
		}
		return models;
	}

	private CaptureBean getCaptureBean(String[] urls) {
		CaptureBean bean = new CaptureBean();
		bean.setUserId("mailAdmin");
		bean.setPassword("YWJjZGVmZ2hp");
		// Screens load under the headless show path built from the configured request path.
		bean.setContextPath(getAchievePath());
		bean.setFilePath(tmpdir());
		bean.setUrls(urls);
		// 模拟登录
		if ("2".equals(SysCacheServiceFacade.get("send_mail_login_way"))) {
			bean.setToken(TokenUtil.generateTokenTimeout("mailAdmin", 10800));
		}
		return bean;
	}

	private String tmpdir() {
		String path = System.getProperty("java.io.tmpdir") + File.separator + "capture" + File.separator + "images";
		// On Linux a relative temp path gets a leading separator, making the capture folder
		// absolute.
		if (!path.startsWith(File.separator) && Platform.isLinux()) {
			path = File.separator + path;
		}
		return path;
	}

	public MailInfo getMailInfo() {
		return mailService.listMailInfo();
	}

	private String getContextPath() {
		// Loaded once and cached; after an IOException or a missing property the field stays null,
		// and the next call reads the file again.
		if (requestPath == null) {
			ClassPathResource classPathRes;
			try {
				classPathRes = new ClassPathResource("dictionary.config.properties");
				Properties prop = new Properties();
				InputStream in = classPathRes.getInputStream();
				try {
					prop.load(in);
				} finally {
					in.close();
				}
				requestPath = (String) prop.get("paes_send_mail_request_path");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return requestPath;
	}

	private String getAchievePath() {
		String contextPath = getContextPath();
		return contextPath + "/publish/headlessShow/";
	}

	private void delFolder(String folderPath) {
		File f = new File(folderPath);
		if (!f.exists()) {
			return;
		}
		delAllFile(folderPath); // 删除完里面所有内容
	}

	private boolean delAllFile(String path) {
		// Returns true only when a subdirectory was met; plain files are deleted and each
		// subdirectory's contents are cleared recursively.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (String p : tempList) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + p);
			} else {
				temp = new File(path + File.separator + p);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				delAllFile(temp.getPath());// 先删除文件夹里面的文件
				delFolder(temp.getPath());// 再删除空文件夹
				flag = true;
			}
		}
		return flag;
	}

	private void detectMailSendAfter() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ScreenCaptureService server = ScreenCaptureService.getInstance();
				// Polls every 10 seconds until the capture service reports shutdown, then waits
				// 120 seconds and writes 0; an interrupt during either sleep only prints and the
				// loop goes on.
				while (true) {
					if (server.isShutDown()) {
						try {
							// 截图服务结束后等待两分钟,再将标志位重置为可发送
							Thread.sleep(120000);
							SysCacheServiceFacade.put("send_mail_status_cache", 0);
							break;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}).start();
	}

	/**
	 * <p>Title: updateSubscribeSendedByResource</p>
	 * <p>Description: 按资源更新订阅发送信息</p>
	 *
	 * @param resourceCode 资源code
	 */
	@Override
	public void updateSubscribeSendedByResource(String resourceCode) {
		captureSendMailDao.updateSubscribeSendedByResource(resourceCode);
	}

	/**
	 * <p>Title: deleteSubscribeSendedByResource</p>
	 * <p>Description: 按资源删除订阅发送信息</p>
	 *
	 * @param resourceCode 资源code
	 */
	@Override
	public void deleteSubscribeSendedByResource(String resourceCode) {
		captureSendMailDao.deleteSubscribeSendedByResource(resourceCode);
	}
}
