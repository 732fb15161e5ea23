/*
 * Adds three plain properties to the base subscription condition, typed here with SubscribeModel
 * and OrgUser: a resTables list, a string-to-string source code map and message records keyed by
 * string. The setters store the given references as they are, with no null checks or copies.
 */
package com.valdarex.tempo.pa.mail.mail.model;

import com.valdarex.tempo.mshare.model.SubscribeBaseCondition;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.pa.mail.model.MsgRecords;
import com.valdarex.tempo.portal.model.SubscribeModel;

import java.util.List;
import java.util.Map;

public class SubscribeMsgRecordCondition extends SubscribeBaseCondition<SubscribeModel, OrgUser> {

    private List<String> resTables;
    private Map<String, String> sourceCodeMap;
    private Map<String, MsgRecords> msgRecords;

    public List<String> getResTables() {
        return resTables;
    }

    public void setResTables(List<String> resTables) {
        this.resTables = resTables;
    }

    public Map<String, MsgRecords> getMsgRecords() {
        return msgRecords;
    }

    public void setMsgRecords(Map<String, MsgRecords> msgRecords) {
        this.msgRecords = msgRecords;
    }

    public Map<String, String> getSourceCodeMap() {
        return sourceCodeMap;
    }

    public void setSourceCodeMap(Map<String, String> sourceCodeMap) {
        this.sourceCodeMap = sourceCodeMap;
    }
}
