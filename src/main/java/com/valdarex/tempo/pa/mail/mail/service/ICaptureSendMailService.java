/*
 * Contract for the capture-and-mail step: captureSendMails runs a round for given subscription
 * ids, isComplete reports whether it has finished, capture queues screenshots, hasDynamicPrivilege
 * flags resources to leave out, and the rest record or clear send state.
 */
package com.valdarex.tempo.pa.mail.mail.service;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;

import java.util.List;
import java.util.Map;

public interface ICaptureSendMailService {

    void captureSendMails(List<String> subscribeIds);

    boolean isComplete();

    void saveSubscribeSend(List<String> subscribes);

    void capture(Map<String, List<RuntimeResource>> listResources);

    boolean hasDynamicPrivilege(RuntimeResource r);
    /**
     * <p>Title: updateSubscribeSendedByResource</p>
     * <p>Description: 按资源更新订阅发送信息</p>
     * @param resourceCode 资源code
     */
    void updateSubscribeSendedByResource(String resourceCode);

    /**
     * <p>Title: deleteSubscribeSendedByResource</p>
     * <p>Description: 按资源删除订阅发送信息</p>
     * @param resourceCode 资源code
     */
    void deleteSubscribeSendedByResource(String resourceCode);
}
