/*
 * Sends mail through a Spring JavaMailSenderImpl that the constructor configures once from a
 * MailServerInfo. sender builds a multipart HTML message with inline images and attachments and
 * sends it to semicolon-separated recipients, optionally in fixed-size batches. Instead of
 * throwing, it reports the outcome as a map with "status" and "msg". Each instance is bound to one
 * server configuration.
 */
package com.valdarex.tempo.mail.server;

import com.valdarex.tempo.mail.server.bean.Attachment;
import com.valdarex.tempo.mail.server.bean.Mail;
import com.valdarex.tempo.mail.server.bean.MailImage;
import com.valdarex.tempo.mail.server.bean.MailServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailSenderService {
	/**
	 * Configured by initSender from the constructor, so it is ready before sender can be called.
	 */
	private JavaMailSenderImpl sender = new JavaMailSenderImpl();
	private MailServerInfo server;

    public MailSenderService(MailServerInfo server) {
        this.server = server;
        initSender();
    }
    
    /**
     * 初始化邮件发送者
     */
    private void initSender()
    {
    	// 判断密码是否为空
    	boolean hasPassword = server.getPassword() != null && !"".equals(server.getPassword());
    	
        sender.setHost(server.getHost());
        sender.setPort(server.getPort());
        sender.setDefaultEncoding("UTF-8");
        
		// The username is always set; the password is set only when it is non-empty.
		sender.setUsername(server.getUsername());
		if(hasPassword)
			sender.setPassword(server.getPassword());
		
		Properties prop = new Properties();
		// The timeout is taken as seconds and turned into milliseconds, so 30 becomes 30000.
		prop.put("mail.smtp.timeout", server.getTimeout() * 1000);
        
        // isAuth decides SSL here: when true, SSL is enabled and the socket factory is set to
        // SSLSocketFactory.
        if(server.isAuth())
		{
			prop.put("mail.smtp.ssl.enable", server.isAuth());
			prop.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
		}
        // SMTP authentication is switched on exactly when a non-empty password exists.
        prop.put("mail.smtp.auth", hasPassword);

		sender.setJavaMailProperties(prop);
    }

    /**
     * 发送邮件
     * @param mail
     * @return
     */
	public Map<String, Object> sender(Mail mail) {

		boolean status = true;
		String msg = null;
		
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// 邮件用MimeMessage 来构建,不仅仅可以传一些简单的文字，还可以开一些网页什么的
			MimeMessage message = sender.createMimeMessage();
			// Multipart mode is required for the addInline and addAttachment calls below.
			MimeMessageHelper messageHelper = new MimeMessageHelper(message, true);
			messageHelper.setFrom(mail.getFrom());
			messageHelper.setSubject(mail.getSubject());
			// 该方是用于传HTML语言的。
			messageHelper.setText(mail.getContent(), true);
			
			// Body, images and attachments are set once, before recipients, so every batch sends
			// the same content.
			addMailImages(mail, messageHelper);
			addAttachment(mail, messageHelper);
			
			String[] mailTos = mail.getTo().trim().split(";");
			// Batching happens only when it is enabled with 1 and there are more recipients than
			// the batch size; otherwise there is one send to all recipients.
			if(server.getEnableBatch()==1&&mailTos.length>server.getBatchSize()){
				// 分批发送
				List<String> mailTo = new ArrayList<String>();
				for(int i=0;i<mailTos.length;i++){
					mailTo.add(mailTos[i]);
					// A batch is flushed when it is full or at the last recipient. With batch size
					// 30 and 65 recipients, sends happen at i = 29, 59 and 64, giving 30, 30 and 5
					// recipients. setTo replaces the recipients on the same message each time.
					if(i%server.getBatchSize()==server.getBatchSize()-1||i==mailTos.length-1){
						messageHelper.setTo(mailTo.toArray(new String[mailTo.size()]));
						sender.send(message);
						mailTo.clear();
					}
				}
			}else {
				messageHelper.setTo(mailTos);
				sender.send(message);
			}
		} 
		catch (MailAuthenticationException e) 
		{
			// Spring reports login rejection during send as MailAuthenticationException.
			msg = "邮箱账户信息验证失败，请检查邮箱地址，密码（授权码）是否正确";
			e.printStackTrace();
			status = false;
		}
		catch (AuthenticationFailedException e) 
		{
			// AuthenticationFailedException extends MessagingException, so it must be caught
			// before the MessagingException clause.
			msg = "邮箱服务器连接失败，请检查邮箱地址,服务器端口号是否正确及是否需要启用安全链接";
			e.printStackTrace();
			status = false;
		}
		catch (MailSendException e) 
		{
			// Spring's wrapper for failures while connecting or sending.
			msg = "邮箱服务器连接失败，请检查邮箱地址,服务器端口号是否正确及是否需要启用安全链接";
			e.printStackTrace();
			status = false;
		}
        catch (MessagingException e) 
        {
			// Remaining javax.mail errors, such as those from building the message with the
			// helper.
			msg = "邮箱服务器连接失败，请检查服务器地址是否正确";
			e.printStackTrace();
			status = false;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			status = false;
			// Any other failure is reported with its own message, which may be null.
			msg = e.getMessage();
		}
		
		// On success, status is true and msg is null.
		result.put("status", status);
		result.put("msg", msg);
		
		return result;
	}
	
	/**
	 * 发送邮件的同时，还可以发送图片
	 * @param mail
	 * @param messageHelper
	 * @throws MessagingException
	 */
	private void addMailImages(Mail mail, MimeMessageHelper messageHelper) throws MessagingException {
		// Images are added in list order; a null list would throw NullPointerException, which
		// sender reports through its generic catch.
		List<MailImage> images  = mail.getMailImages();
		for(MailImage image : images) {
			FileSystemResource img = new FileSystemResource(image.getFile());
			// The cid lets the HTML body reference this image inline.
			messageHelper.addInline(image.getCid(), img);
		}
	}
	
	/**
	 * 发送邮件的同时，还可以发送PDF,EXCEL等文件
	 * @param mail
	 * @param messageHelper
	 * @throws MessagingException
	 */
	private void addAttachment(Mail mail, MimeMessageHelper messageHelper) throws MessagingException {
		for(Attachment attach : mail.getAttachments()) {
			FileSystemResource file = new FileSystemResource(attach.getFile());
			// The given file name becomes the attachment's name in the message; the content is
			// read from the file path.
			messageHelper.addAttachment(attach.getFileName(), file);
		}
	}

}
