package com.valdarex.tempo.mail.manager.service;

import com.valdarex.tempo.mail.manager.model.MailInfo;

/**
 * 邮箱设置接口类
 */
public interface IMailService {
	
	/**
	 * 获取邮箱服务器参数
	 * @return
	 */
	public MailInfo listMailInfo();
	
	/**
	 * 保存邮箱服务器参数
	 * @param info
	 * @return
	 */
	public boolean save(MailInfo info);
	
	/**
	 * 删除邮箱服务器参数
	 * @return
	 */
	public boolean delete();

}
