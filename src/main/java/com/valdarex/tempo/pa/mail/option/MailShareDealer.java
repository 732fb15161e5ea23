/*
 * Sends a Mail over SMTP using the host, port, from address and password held in a MailInfo
 * config, and reports the outcome through notifyErrorEvent or notifyCompletedEvent. On its first
 * call, doShare builds a JavaMailSenderImpl through initSender and keeps it in a field for later
 * calls. sender then builds one multipart HTML message with inline images and attachments, and
 * sends it to the mail's own To list or to the passed recipients, in batches or all at once. Send
 * failures are logged and rethrown with readable messages, which doShare turns into error events.
 */
package com.valdarex.tempo.pa.mail.option;

import com.valdarex.tempo.mail.manager.model.MailInfo;
import com.valdarex.tempo.mail.server.bean.Attachment;
import com.valdarex.tempo.mail.server.bean.Mail;
import com.valdarex.tempo.mail.server.bean.MailImage;
import com.valdarex.tempo.subscribe.base.option.AShareDealer;

import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * @description 邮箱分享方式实现
 *
 */
public class MailShareDealer extends AShareDealer<MailInfo, String, Mail> {

    /**
     * Stays null while initSender has not succeeded, so a failed setup is retried on the next
     * doShare call.
     */
    private JavaMailSenderImpl sender;

    public MailShareDealer(MailInfo shareConfig) {
        super(shareConfig);
    }

    /**
     * Throws when the host or from address is missing, before the field is assigned. The from
     * address also serves as the SMTP username.
     */
    private void initSender() throws Exception {
        if (shareConfig == null) {
            throw new Exception("系统邮箱未配置");
        }
        if (this.shareConfig.getHost() == null || this.shareConfig.getFrom() == null) {
            throw new Exception("邮箱关键信息未配置");
        }
        sender = new JavaMailSenderImpl();
        // Seconds; it is stored as milliseconds, so 25 becomes 25000 under mail.smtp.timeout.
        int timeout = 25;
        Boolean isAuth = false;
        // A null or empty password leaves no password on the sender and sets mail.smtp.auth to
        // false, so the server is used without login.
        boolean hasPassword = this.shareConfig.getPassword() != null && !this.shareConfig.getPassword().isEmpty();

        sender.setHost(this.shareConfig.getHost());
        sender.setPort(this.shareConfig.getPort());
        sender.setDefaultEncoding("UTF-8");
        sender.setUsername(this.shareConfig.getFrom());
        if (hasPassword) {
            sender.setPassword(this.shareConfig.getPassword());
        }

        // 邮件服务发送配置
        Properties prop = new Properties();
        prop.put("mail.smtp.timeout", timeout*1000);
        if(isAuth) {
            prop.put("mail.smtp.ssl.enable", isAuth);
            prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        prop.put("mail.smtp.auth", hasPassword);
        sender.setJavaMailProperties(prop);
    }

    @Override
    public void doShare(List<String> recStrs, Mail info) {
        // Builds the sender lazily. On failure the error is reported and nothing is sent.
        if (sender == null) {
            // 初始化邮件服务发送器
            try {
                initSender();
            } catch (Exception e) {
                notifyErrorEvent(e);
                return;
            }
        }
        if (sender != null) {
            if(info == null) {
                Exception in = new Exception("发送邮件失败，任务无效");
                notifyErrorEvent(in);
                return;
            }
            try {
                sender(recStrs, info);
            } catch (Exception e) {
                notifyErrorEvent(e);
                return;
            }
            notifyCompletedEvent("邮件已经发送");
        }
    }

    /**
     * Needs the sender field already built by initSender, since createMimeMessage is called on it.
     */
    public void sender(List<String> recStrs, Mail info) throws Exception {
        try {
            MimeMessage message = sender.createMimeMessage();
            // The true flag makes the message multipart, which addInline and addAttachment need.
            MimeMessageHelper messageHelper = new MimeMessageHelper(message, true);
            messageHelper.setFrom(this.shareConfig.getFrom());
            messageHelper.setSubject(info.getSubject());
            messageHelper.setText(info.getContent(), true);
            // Images and attachments go in before any recipient is set, so every send of this one
            // message carries them.
            addMailImages(info, messageHelper);
            addAttachment(info, messageHelper);
            // 加上收件人（批量还是单个）
            int enableBatch = this.shareConfig.getEnableBatch();
            int batchSize = this.shareConfig.getBatchSize();
            // A non-empty To on the mail wins and recStrs is ignored; for example "a@x;b@y" splits
            // into two addresses.
            if (info.getTo() != null && !info.getTo().isEmpty()) {
                messageHelper.setTo(info.getTo().split(";"));
                sender.send(message);
            } else if(recStrs.isEmpty()){
                // 分享对象为空则终止发送
                throw new Exception("未找到分享对象，发邮件终止");
            } else if(enableBatch == 1) {
                // Each pass clears its subList view, which removes those entries from recStrs.
                // With 7 recipients and batchSize 3, the sends go to 3, 3 and 1 addresses. The
                // caller's list must be modifiable and ends empty.
                while (recStrs.size() != 0) {
                    int currentBatch = recStrs.size() < batchSize ? recStrs.size() : batchSize;
                    List<String> mailTo = recStrs.subList(0, currentBatch);
                    // setTo replaces the previous batch's recipients on the same message.
                    messageHelper.setTo(mailTo.toArray(new String[mailTo.size()]));
                    sender.send(message);
                    mailTo.clear();
                }
            } else {
                messageHelper.setTo(recStrs.toArray(new String[recStrs.size()]));
                sender.send(message);
            }
        } catch (MailAuthenticationException e) {
            logger.error("发送邮件失败", e);
            throw new Exception("邮箱账户信息验证失败，请检查邮箱地址，密码（授权码）是否正确");
        } catch (AuthenticationFailedException e) {
            logger.error("发送邮件失败", e);
            throw new Exception("邮箱服务器连接失败，请检查邮箱地址,服务器端口号是否正确及是否需要启用安全链接");
        } catch (MailSendException e) {
            logger.error("发送邮件失败", e);
            throw new Exception("邮箱服务器连接失败，请检查邮箱地址,服务器端口号是否正确及是否需要启用安全链接");
        } catch (MessagingException e) {
            logger.error("发送邮件失败", e);
            throw new Exception("邮箱服务器连接失败，请检查服务器地址是否正确");
        } catch (Exception e) {
            logger.error("发送邮件失败", e);
            // Only the message is passed on; the full cause is kept only in the log.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 添加图片
     *
     * @param mail
     * @param mailHelper
     * @throws MessagingException
     */
    private void addMailImages(Mail mail, MimeMessageHelper mailHelper) throws MessagingException {
        List<MailImage> images = mail.getMailImages();
        for (MailImage image : images) {
            FileSystemResource img = new FileSystemResource(image.getFile());
            // The content ID lets the HTML body refer to the image as cid:<id>.
            mailHelper.addInline(image.getCid(), img);
        }
    }

    /**
     * 附件
     *
     * @param mail
     * @param mailHelper
     * @throws MessagingException
     */
    private void addAttachment(Mail mail, MimeMessageHelper mailHelper) throws MessagingException {
        for (Attachment attach : mail.getAttachments()) {
            FileSystemResource file = new FileSystemResource(attach.getFile());
            // The attachment shows under getFileName, not the name of the file on disk.
            mailHelper.addAttachment(attach.getFileName(), file);
        }
    }
}
