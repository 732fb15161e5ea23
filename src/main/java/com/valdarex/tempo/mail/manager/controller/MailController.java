/*
 * Serves the mail settings page and its JSON endpoints on top of IMailService. index and
 * getMailInfo load the stored settings and replace any non-empty password with the MIXPASSWORD
 * mask before it reaches the client. save reverses that mapping: a submitted value that decodes to
 * the mask means "keep the stored password". It then sends a test mail with the resolved settings
 * and persists them only when the test succeeds, so both ends of the mask round trip must use the
 * same constant.
 */
package com.valdarex.tempo.mail.manager.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.mail.manager.model.MailInfo;
import com.valdarex.tempo.mail.manager.service.IMailService;
import com.valdarex.tempo.mail.server.MailSenderService;
import com.valdarex.tempo.mail.server.bean.Mail;
import com.valdarex.tempo.mail.server.bean.MailServerInfo;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("mail")
public class MailController {
	
	/**
	 * Sent to clients in place of a real password; save compares the decoded input with it to tell
	 * "unchanged" from a new password.
	 */
	private static final String MIXPASSWORD = "c373_e_e_4b5b86f873";
    
    @Autowired
    private IMailService mailService;
    
    @RequestMapping("/view/index")
	public ModelAndView index(HttpServletRequest request) {
    	ModelAndView m = new ModelAndView("/mail/index");
    	
    	// The shown MailService never returns null; it returns a MailInfo with default values when
    	// no settings are stored.
    	MailInfo info = mailService.listMailInfo();
    	if(info != null) {
    		String mailTemplate = info.getMailTemplate();
    		if(mailTemplate != null) {
    			// 将邮件模板中 ${resourceName} 替换成 ${资源名称} 
    			mailTemplate = mailTemplate.replaceAll("\\$\\{resourceName\\}", "\\$\\{资源名称\\}");
    			info.setMailTemplate(mailTemplate);
    		}
    		String pass = info.getPassword();
    		// A null or empty password is left as it is, so only a stored password gets masked.
    		if(pass != null && !"".equals(pass))
    			info.setPassword(MIXPASSWORD); // 密码替换为掩码字符串
    	}
    	
    	m.addObject("request", request);
    	m.addObject("mailInfo", info);
    	
		// The i18n entries for the "mail" group are serialized to a JSON string with json-lib for
		// the page.
		String i18nDict = JSONObject.fromObject(I18nUtils.listI18n(request, new String[]{"mail"})).toString();
  		m.addObject("i18ndict", i18nDict);
		
    	return m;
    }
    
    @RequestMapping("/getMailInfo")
    @ResponseBody
    public MailInfo getMailInfo() {
    	// Masks the password the same way index does but skips the template rewrite, so the
    	// template keeps ${resourceName}.
    	MailInfo info = mailService.listMailInfo();
    	if(info != null) {
    		String pass = info.getPassword();
    		if(pass != null && !"".equals(pass))
    			info.setPassword(MIXPASSWORD); // 密码替换为掩码字符串
    	}
    	return info;
    }
    
    /**
     * 测试邮箱服务器参数的有效性，测试通过后保存
     * 
     */
    @RequestMapping(value="/save", method =RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> save(@RequestJsonParam MailInfo info) {
    	String poPass = info.getPassword();	// 密码
    	// The submitted password is decoded with Des.strDec and the three fixed keys before it is
    	// compared with the mask.
    	String inputPass = Des.strDec(poPass, "A1", "b1", "C1");
    	// inputPass 与 MIXPASSWORD 相等，说明首页面的密码项没有修改，即密码没有修改。
    	// 反之 inputPass 与 MIXPASSWORD 不相等，那么说明密码已被修改。
    	if(MIXPASSWORD.equals(inputPass))
    	{
    		// The form was left on the mask, so the real password is reloaded from the stored
    		// settings.
    		MailInfo mail = mailService.listMailInfo(); // 获取数据库中的邮箱参数
    		if(mail != null)
    			info.setPassword(mail.getPassword());// 设置原密码
    	}else {
    		info.setPassword(inputPass);
    	}
    	// The test runs with the resolved password before anything is saved, so settings that fail
    	// the test are never stored.
    	Map<String, Object> result = testMailServer(info);
    	// MailSenderService.sender always puts a Boolean under "status", so this cast and unboxing
    	// hold.
    	if(!(Boolean) result.get("status"))
    		return result;
		// The boolean from save is not checked; the client gets only the test result.
		mailService.save(info);
    	
		return result;
    }
    
    /**
     * 测试邮件服务器的有效性
     * @param info
     * @return
     */
    private Map<String, Object> testMailServer(MailInfo info )
    {
    	// An enableSSL of 1 becomes true; every other value becomes false.
    	MailServerInfo server = new MailServerInfo(info.getHost(), info.getPort(), 
    			info.getFrom(), info.getPassword(), info.getEnableSSL() == 1 ? true : false);
		MailSenderService service = new MailSenderService(server);
		Mail mail = new Mail();
		mail.setFrom(info.getFrom());
		// The test mail goes to the sender's own address, so no other recipient is needed.
		mail.setTo(info.getFrom());
		mail.setSubject("测试邮件");
		mail.setContent("<html><body><p>该邮件为测试您的邮箱配置时，系统自动发送的邮件。</p></body></html>");
		
		// Send failures are caught inside sender and come back as status false with a msg, so this
		// method does not throw for them.
		Map<String, Object> result = service.sender(mail);
		return result;
    }

}
