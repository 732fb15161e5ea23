/*
 * Contract for loading message records keyed by table, persisting a record, and deciding from a
 * record list and a send time whether a message may go out.
 */
package com.valdarex.tempo.pa.mail.msg.service;

import com.valdarex.tempo.pa.mail.model.MsgRecords;

import java.util.List;
import java.util.Map;

public interface ITableMsgService {
    Map<String, MsgRecords> queryAllMsg();
    boolean saveOrUpdate(MsgRecords msg);

    /**
     *
     * @param freq
     * @return true 允许接收，false不允许接收
     */
    boolean isReceive(String freq);
    String isUpdatedOver(List<MsgRecords> list, String sendTime);
    Map<String, MsgRecords> queryAllUsedMsg();
}
