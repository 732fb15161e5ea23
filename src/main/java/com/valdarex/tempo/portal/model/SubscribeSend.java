/*
 * JPA entity for PF_TEMPO_SUBSCRIBESEND that links a send time, kept as a String, to a
 * subscription id, with the mappings on the fields.
 */
package com.valdarex.tempo.portal.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "PF_TEMPO_SUBSCRIBESEND")
public class SubscribeSend {
    @Id
    @Column(name = "ID")
    private String id;
    @Column(name = "SUBSCRIBEID")
    private String subscribeId;
    @Column(name = "SENDTIME")
    private String sendTime;

    /**
     * Sets all three columns at once; the id is whatever the caller passes.
     */
    public SubscribeSend(String id, String subscribeId, String sendTime) {
        this.id = id;
        this.subscribeId = subscribeId;
        this.sendTime = sendTime;
    }

    /**
     * JPA needs a no-argument constructor to build instances when loading rows.
     */
    public SubscribeSend(){
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubscribeId() {
        return subscribeId;
    }

    public void setSubscribeId(String subscribeId) {
        this.subscribeId = subscribeId;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }
}
