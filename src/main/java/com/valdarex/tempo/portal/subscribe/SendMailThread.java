/*
 * Waits for the shared screenshot batch to finish, then mails each subscription's captured images
 * to its subscribers. run polls ScreenCaptureService until its pool has terminated and checks
 * which expected JPEG files are missing. It sends one failure notice to the sender's own address,
 * then builds each subscriber mail from a FreeMarker template. Images are compressed as a group
 * when their total size passes the configured limit, cut into strips at most 3000 pixels high for
 * inline display, and also attached whole.
 */
package com.valdarex.tempo.portal.subscribe;

import com.valdarex.tempo.mail.manager.model.MailInfo;
import com.valdarex.tempo.mail.server.MailSenderService;
import com.valdarex.tempo.mail.server.bean.Attachment;
import com.valdarex.tempo.mail.server.bean.Mail;
import com.valdarex.tempo.mail.server.bean.MailServerInfo;
import com.valdarex.tempo.portal.model.SubResourceModel;
import com.valdarex.tempo.portal.model.SubUserInfoModel;
import com.valdarex.tempo.portal.subscribe.bean.MailTask;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.FreeMarkerUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.ImageCompressUtil;
import com.valdarex.tempo.utils.ImageCutUtil;

import freemarker.template.TemplateException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SendMailThread extends Thread {

	private Map<String, MailTask> tasks = new HashMap<String, MailTask>();
	private Logger logger = Logger.getLogger(SendMailThread.class);
	private MailInfo mailinfo;
	private String path;
	/**
	 * The attachment size limit, in kilobytes; compressImage multiplies it by 1024.
	 */
	private double compressSize;
	/**
	 * Ascending thresholds for the ratio of limit to total size; compressImage maps the first
	 * threshold the ratio falls below, at index i, to JPEG quality i/10.
	 */
	private float[] compressibility = { 0.055f, 0.071f, 0.084f, 0.095f, 0.105f,
			0.115f, 0.14f, 0.18f, 0.26f };

	public SendMailThread(Map<String, MailTask> tasks, MailInfo mailinfo,
			List<SubResourceModel> resources, String path) {
		this.tasks = tasks;
		this.mailinfo = mailinfo;
		this.path = path;
		// A non-numeric cached value makes Double.parseDouble throw here, so the thread is never
		// built.
		String cz = (String) SysCacheServiceFacade
				.get("paes_send_mail_compress_size");
		if (cz == null) {
			cz = "1000";
		}
		this.compressSize = Double.parseDouble(cz);
	}

	@Override
	public void run() {
		waitSendMail();
	}

	private void waitSendMail() {
		ScreenCaptureService server = ScreenCaptureService.getInstance();
		// Polls every ten seconds; an interrupt during sleep is only printed and the loop goes on,
		// so the thread ends only after sendMail has run.
		while (true) {
			// True once the pool has terminated or was never created; on termination the service
			// also clears its job list.
			boolean flag = server.isShutDown();
			if (flag) {
				logger.info("开始发送邮件");
				this.sendMail();
				return;
			} else {
				logger.info("等待发送邮件");
				try {
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void sendMail() {
		// Failures are computed once, then used both for the notice mail and by startSendMail.
		Map<String, List<SubResourceModel>> map = getErrorRes();
		// 发送错误邮件
		if (map.size() > 0) {
			sendErrorMail(map);
		}
		// 开始发送
		startSendMail(map);
		logger.info("邮件发送完成");
	}

	private Map<String, List<SubResourceModel>> getErrorRes() {
		Map<String, List<SubResourceModel>> errors = new HashMap<String, List<SubResourceModel>>();
		for (String key : tasks.keySet()) {
			MailTask task = tasks.get(key);
			List<SubResourceModel> res = task.getRes();
			if (res != null) {
				for (SubResourceModel r : res) {
					// A resource counts as failed when its expected capture file is absent, for
					// example dir/12_abc.jpeg for parent id 12 and code abc.
					if (!this.fileExists(path + File.separator
							+ r.getResParentId() + "_" + r.getResCode()
							+ ".jpeg")) {
						if (errors.get(key) == null) {
							errors.put(key, new ArrayList<SubResourceModel>());
						}
						errors.get(key).add(r);
					}
				}
			}
		}
		return errors;
	}

	private void startSendMail(Map<String, List<SubResourceModel>> errors) {
		MailServerInfo info = new MailServerInfo(mailinfo.getHost(),
				mailinfo.getPort(), mailinfo.getFrom(),
				mailinfo.getPassword(), mailinfo.getEnableSSL() == 1,
				mailinfo.getEnableBatch(), mailinfo.getBatchSize());
		MailSenderService server = new MailSenderService(info);
		for (String key : tasks.keySet()) {
			MailTask task = tasks.get(key);
			Mail mail = new Mail();
			mail.setFrom(mailinfo.getFrom());
			List<String> userMails = new ArrayList<String>();
			for (SubUserInfoModel u : task.getUsers()) {
				// Null and empty addresses are dropped; a task left with no address sends nothing
				// and builds no content.
				if (u.getEmail() != null) {
					if (!"".equals(u.getEmail())) {
						userMails.add(u.getEmail());
					}
				}
			}
			if (userMails.size() <= 0) {
				continue;
			}
			mail.setTo(StringUtils.join(userMails, ";"));
			mail.setSubject(task.getName());
			try {
				// When errors has an entry under the task's code, the mail carries only the link,
				// with no inline images or attachments.
				if (errors.get(task.getCode()) != null) {
					// 有图片截图失败
					this.addContent(mail, task, mailinfo.getMailTemplate(), null);
				} else {
					this.addContent(mail, task, mailinfo.getMailTemplate(),
							task.getRes());
				}
			} catch (IllegalStateException e) {
				logger.error("mail content could not be built: " + task.getName(), e);
				continue;
			}
			server.sender(mail);
		}
	}

	/**
	 * 发送错误通知邮件
	 */
	private void sendErrorMail(Map<String, List<SubResourceModel>> errors) {
		MailServerInfo info = new MailServerInfo(mailinfo.getHost(),
				mailinfo.getPort(), mailinfo.getFrom(),
				mailinfo.getPassword(), mailinfo.getEnableSSL() == 1,
				mailinfo.getEnableBatch(), mailinfo.getBatchSize());
		MailSenderService server = new MailSenderService(info);
		Mail mail = new Mail();
		mail.setFrom(mailinfo.getFrom());
		// The notice goes to the sending account itself, not to subscribers.
		mail.setTo(mailinfo.getFrom());
		mail.setSubject("成果截图失败提示");
		StringBuffer sb = new StringBuffer("<p>您好:</p>");
		sb.append("<html><body><p>  本次邮件发送订阅成果中，如下成果截图失败：</p>");
		sb.append("<p>");
		int index = 0;
		// Writes one numbered line per failing task, naming only that task's first failed resource
		// and every one of its subscribers.
		for (Entry<String, List<SubResourceModel>> m : errors.entrySet()) {
			MailTask task = tasks.get(m.getKey());
			List<String> userNames = new ArrayList<String>();
			for (SubUserInfoModel u : task.getUsers()) {
				userNames.add(u.getUserName());
			}
			List<SubResourceModel> rs = m.getValue();
			index++;
			sb.append(index + ". 订阅成果: " + rs.get(0).getResName() + "        订阅人: "
					+ StringUtils.join(userNames, ",") + "</br>");
		}
		sb.append("</p></body></html>");
		mail.setContent(sb.toString());
		server.sender(mail);
	}

	private void addContent(Mail mail, MailTask task, String content,
			List<SubResourceModel> resources) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("resourceName", task.getName());
		map.put("visitPath", task.getVisitPath());
		// The stored template gets a newline and then a generated fragment whose ${...} and
		// <#list> markup FreeMarker fills from map.
		content = content + "\n";
		if (resources != null && resources.size() > 0) {
			List<String> cids = new ArrayList<String>();
			// The keys of imgs are parentId_code names; the values are either the original files
			// or compressed copies.
			Map<String, String> imgs = compressImage(path, resources);
			List<Attachment> attachments = new ArrayList<Attachment>();
			// Each image becomes one or more inline strips, followed by a '-' marker that the
			// template renders as a line break; image order follows HashMap iteration, not the
			// resource list.
			for (Entry<String, String> mp : imgs.entrySet()) {
				List<Map<String, String>> lm = cutImage(mp.getValue(), path);
				for (Map<String, String> m : lm) {
					mail.addImage(m.get("path"), m.get("id"));
					cids.add(m.get("id"));
				}
				cids.add("-");// 换行标识
			}

			// Every resource is also attached whole under its display name, using the file that
			// compressImage chose.
			for (SubResourceModel re : resources) {
				String fileName = re.getResParentId() + "_" + re.getResCode();
				String pt = imgs.get(fileName);
				Attachment att = new Attachment(pt);
				att.setFileName(re.getResName() + ".jpeg");
				attachments.add(att);
			}
			mail.setAttachments(attachments);
			map.put("cids", cids);
			content = content
					+ this.getMailContent(task.getName(), task.getVisitPath(),
							cids);
		} else {
			content = content
					+ this.getMailContent(task.getName(), task.getVisitPath(),
							null);
		}

		// If parsing fails an IllegalStateException is thrown and the mail is not sent.
		try {
			String mailContent = FreeMarkerUtils.parseByStringTemplate(map,
					content);
			mail.setContent(mailContent);
		} catch (TemplateException e) {
			throw new IllegalStateException("mail template parse failed", e);
		} catch (IOException e) {
			throw new IllegalStateException("mail template parse failed", e);
		}
	}

	/**
	 * 截取图片3000高度以内
	 */
	private List<Map<String, String>> cutImage(String path, String basePath) {
		// Returns id and path pairs. An image up to 3000 pixels high is used as is; a taller one
		// is cut into equal horizontal strips, written as new files under basePath.
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			File file = new File(path);
			BufferedImage bi = ImageIO.read(file);
			int height = bi.getHeight();
			int width = bi.getWidth();
			if (height <= 3000) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("id", IDGenerator.getUUID());
				m.put("path", path);
				result.add(m);
			} else {
				// 分成几份
				int part = (int) Math.ceil(height / 3000f);
				// For height 7000, part = ceil(2.33) = 3 and heightCut = 7000 / 3 = 2333, so
				// strips start at y = 0, 2333 and 4666, each 2333 high.
				int heightCut = height / part;
				for (int i = 0; i < part; i++) {
					Map<String, String> m = cut(file, 0, i * heightCut, width,
							heightCut, "JPEG", basePath);
					if (m != null) {
						result.add(m);
					}
				}
			}
		} catch (IOException e) {
			// On a read error the strips collected so far are returned, possibly none.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 截取图片
	 */
	private Map<String, String> cut(File file, int x, int y, int width,
			int height, String formatName, String path) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			// The source stream is closed in finally even when ImageCutUtil.cut throws. The strip
			// is saved as a JPEG named by a fresh UUID in the given directory, and any failure
			// returns null so that cutImage skips it.
			FileInputStream stream = new FileInputStream(file);
			BufferedImage bf;
			try {
				bf = ImageCutUtil.cut(stream, x, y, width, height,
						formatName);
			} finally {
				stream.close();
			}
			String id = IDGenerator.getUUID();
			String filePath = path + File.separator + id + ".jpeg";
			ImageIO.write(bf, "JPEG", new File(filePath));
			result.put("id", id);
			result.put("path", filePath);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	private String getMailContent(String resourceName, String visitPath,
			List<String> cids) {
		// Returns FreeMarker markup, not filled text. Without image ids it is only a titled link;
		// otherwise it is a view link and one img per cid, with '-' entries turned into br tags.
		if (cids == null || cids.size() == 0) {
			return "<br/><a href='${visitPath}' title='${resourceName}'>${resourceName}</a>";
		}
		return "<h4><a href='${visitPath}' title='${resourceName}'>查看成果</a></h4></br>"
				+ "<#list cids as cid><#if cid == '-'><br/><#else>"
				+ "<div style=\"margin:0;padding:0;\"><img src=\"cid:${cid}\"/></div></#if></#list>";
	}

	// 调整压缩质量比，使附件总大小小于设定值
	private Map<String, String> compressImage(String path,
			List<SubResourceModel> resources) {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();
		String basePath = path + File.separator;
		double fileSize = 0;
		// The limit is compared against summed file lengths in bytes. With the default setting
		// "1000" it is 1000 * 1024 - 500 = 1,023,500.
		double comSize = compressSize * 1024 - 500;
		for (SubResourceModel re : resources) {
			String fileName = re.getResParentId() + "_" + re.getResCode();
			File file = new File(basePath + fileName + ".jpeg");
			files.put(fileName, file);
			fileSize += file.length();
		}
		// Within the limit the original file paths are used unchanged and no new files are
		// written.
		if (fileSize <= comSize) {
			// 附件在动态调整的范围内
			for (Entry<String, File> f : files.entrySet()) {
				result.put(f.getKey(), basePath + f.getKey() + ".jpeg");
			}
		} else {
			// 附件超过预定值，必须压缩。也就是附件总容量大于预定值
			double cs = comSize / fileSize;
			float comquality = 1f;
			if (cs < this.compressibility[0]) {
				comquality = this.compressibility[0];
			} else if (cs > this.compressibility[8]) {
				comquality = 0.9f;
			} else {
				for (int i = 0; i < this.compressibility.length; i++) {
					if (cs < this.compressibility[i]) {
						comquality = (float) i / 10;
						break;
					}
				}
			}
			// 执行压缩
			for (Entry<String, File> f : files.entrySet()) {
				// Each compressed copy gets a new UUID name, so the originals stay untouched and
				// every call writes new files.
				String key = IDGenerator.getUUID();
				String outPath = basePath + key + ".jpeg";
				ImageCompressUtil.compressQuality(f.getValue(), comquality,
						outPath);
				result.put(f.getKey(), outPath);
			}
		}
		return result;
	}

	private boolean fileExists(String path) {
		File f = new File(path);
		return f.exists();
	}
	
	public static void main(String[] args){
		// Prints 333.33334 for the float division and 334.0 for its ceiling, the same rounding
		// cutImage uses to count strips.
		float a=1000;
		
		System.out.println(a/3);
		System.out.println(Math.ceil(a/3));
		
	
	}
}
