package com.valdarex.tempo.portal.service;

/**
 * 订阅发送服务（订阅邮件由SendMailJob经DetectMailService发送）
 */
public interface ISendSubscribeService {
}
