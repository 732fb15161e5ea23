/*
 * Implements IMailService on ConfigManagerService and keeps the mail settings as config rows of
 * type MAIL_CONFIG. Reading builds a MailInfo from those rows, and saving replaces the whole set.
 */
package com.valdarex.tempo.mail.manager.service.impl;

import com.valdarex.tempo.mail.manager.model.MailInfo;
import com.valdarex.tempo.mail.manager.service.IMailService;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.impl.ConfigManagerService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailService implements IMailService{
	
	private static final String MAIL_CONFIG_KEY = "MAIL_CONFIG";
	
	@Autowired
	private ConfigManagerService configManagerService;
	
	@Override
	public MailInfo listMailInfo() { 
		// A null or empty map leaves the MailInfo at its defaults, so this method never returns
		// null.
		Map<String, ConfigBean> mailInfo = configManagerService.listConfig(MAIL_CONFIG_KEY);
		MailInfo info = new MailInfo();
		if(mailInfo != null && mailInfo.size() >0) {
			info.transMap2Info(mailInfo);
		}
		
		return info;
	}

	/**
	 * Replaces the settings rather than updating them: it deletes every MAIL_CONFIG row first,
	 * then inserts the eight rows from transInfo2List. It returns true only when saveConfig
	 * reports a positive count.
	 */
	@Override
	public boolean save(MailInfo info) {
		// 首先，清除数据库中与邮箱有关的配置信息
		configManagerService.deleteConfigByType(MAIL_CONFIG_KEY);
		// 其次，保存最新的邮件服务器参数
		return configManagerService.saveConfig(info.transInfo2List()) > 0;
	}


	@Override
	public boolean delete() {
		return false;
	}

}
