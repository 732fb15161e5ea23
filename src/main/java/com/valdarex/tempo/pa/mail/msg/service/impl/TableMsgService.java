/*
 * Builds maps of message records from the DAO, each keyed by the uppercase
 * "dsName.schemaName.tableName", saves or updates single records, and decides whether a batch of
 * records is ready to be sent. isUpdatedOver calls analyse, which folds the list into four values
 * stored under the string-constant keys. analyse calls isRightUpdated on each record. hasSended
 * then applies the same period rules to the send time. Frequencies are the two-digit code strings
 * from MsgUtil, so plain string comparison orders them by period length.
 */
package com.valdarex.tempo.pa.mail.msg.service.impl;

import com.valdarex.tempo.pa.mail.model.MsgRecords;
import com.valdarex.tempo.pa.mail.msg.dao.ITableMsgDao;
import com.valdarex.tempo.pa.mail.msg.service.ITableMsgService;
import com.valdarex.tempo.pa.mail.msg.util.MsgUtil;
import com.valdarex.tempo.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TableMsgService implements ITableMsgService {

    private Logger logger = Logger.getLogger(TableMsgService.class);

    /**
     * Keys of the map that analyse fills and isUpdatedOver reads; the flag names also appear in
     * the returned reason strings.
     */
    private static final String IS_SAME_FREQ_FLAG = "isSameFreqFlag";
    private static final String IS_SAME_BSTIME_FLAG = "isSameBstimeFlag";
    private static final String IS_RIGHT_UPDATED_FLAG = "isRightUpdatedFlag";
    private static final String MIN_FREQUENCY = "minFrequency";

    @Autowired
    private ITableMsgDao tableMsgDao;

    public Map<String, MsgRecords> queryAllMsg(){
        Map<String, MsgRecords> msgMap = new HashMap<>();
        List<MsgRecords> list = tableMsgDao.queryAllMsg();
        // Records that produce the same uppercase key overwrite each other, so the one listed last
        // by the DAO wins.
        for (MsgRecords msg : list) {
            // key 为 "dsName.schemaName.tableName"
            String key = msg.getDsName()+"."+msg.getSchemaName()+"."+msg.getTableName();
            msgMap.put(key.toUpperCase(), msg);
        }
        return msgMap;
    }
    public Map<String, MsgRecords> queryAllUsedMsg(){
        Map<String, MsgRecords> msgMap = new HashMap<>();
        List<MsgRecords> list = tableMsgDao.queryAllUsedMsg();
        for (MsgRecords msg : list) {
            // key 为 dsName.schemaName.tableName的大写
            String key = String.format("%s.%s.%s",msg.getDsName(), msg.getSchemaName(), msg.getTableName()).toUpperCase();
            msgMap.put(key, msg);
        }

        return msgMap;
    }

    @Override
    public boolean saveOrUpdate(MsgRecords msg) {
        // isExist returns a string; only "0" leads to an insert, and any other value leads to an
        // update. The method returns true either way.
        if("0".equals(tableMsgDao.isExist(msg))){
            tableMsgDao.save(msg);
        }else {
            tableMsgDao.update(msg);
        }
        return true;
    }

    @Override
    public boolean isReceive(String freq) {
        // Every frequency is accepted; freq is not read.
        boolean isGo = true;
        return isGo;
    }

    /**
     *
     * @param list
     * @param sendTime
     * @return 结果非空 表示 有问题的消息， null表示没有问题
     */
    @Override
    public String isUpdatedOver(List<MsgRecords> list, String sendTime) {
        logger.info("消息记录："+list + " sendTime:"+sendTime);
        // A null or empty list yields a non-null reason, so it counts as a problem rather than as
        // ready.
        if(list==null || list.size()<1){
            return "no MsgRecords";
        }
        // The casts below rely on analyse always storing Boolean flags and a String minimum
        // frequency.
        Map<String, Object> map = analyse(list);
        // 所有频率相同
        if((Boolean) map.get(IS_SAME_FREQ_FLAG)){
            if((Boolean) map.get(IS_RIGHT_UPDATED_FLAG) && (Boolean) map.get(IS_SAME_BSTIME_FLAG)){ // 完全一致
                logger.info("更新完毕，业务时间一致");
                MsgRecords mr = list.get(0);
                String freq = mr.getFrequency();
                logger.info("发送时间："+sendTime+", 频率："+freq);
                // A null result means ready to send: every record was updated in its period,
                // business times match, and sendTime is not yet inside the current period.
                // Example: frequency "40", updateTime today, sendTime yesterday, so hasSended is
                // false and null is returned.
                if(!hasSended(sendTime,freq)){
                    return null;
                }
                return String.format("%s.%s.%s has Sended/same rate/%s",
                        mr.getDsName(), mr.getSchemaName(), mr.getTableName(),mr.getBsTime()
                        );
            }else {
                return String.format("Flag %s:%s, %s:%s",
                        IS_RIGHT_UPDATED_FLAG, map.get(IS_RIGHT_UPDATED_FLAG),
                        IS_SAME_BSTIME_FLAG, map.get(IS_SAME_BSTIME_FLAG)
                        );
            }
        }else { // 有不同的频率
            if((Boolean) map.get(IS_RIGHT_UPDATED_FLAG)) {// 如果更新正确，比较频率
                // With mixed frequencies, the smallest code (the finest period) decides whether
                // the last send already falls in the current period; business times are not
                // compared on this path.
                String minFreq = (String) map.get(MIN_FREQUENCY);
                logger.info("更新完毕，最小频率："+ minFreq);
                logger.info("发送时间：" + sendTime + ", 频率：" + minFreq);
                if(!hasSended(sendTime, minFreq)){
                    return null;
                }
                return "has Sended/def rate";
            }else { // 更新不正确
                return String.format("Flag %s:%s",
                        IS_RIGHT_UPDATED_FLAG, map.get(IS_RIGHT_UPDATED_FLAG)
                );
            }
        }
    }

    /**
     * 分析消息记录
     * @param list
     * @return
     */
    private Map<String, Object> analyse(List<MsgRecords> list) {
        // Flags start true and are only ever switched off. The first record supplies the reference
        // frequency, the reference business time and the initial minimum.
        boolean isSameFreqFlag = true;
        boolean isSameBsTimeFlag = true;
        boolean isRightUpdatedFlag = true;
        String minFrequency = "";
        String tempoFreq = "";
        String tempoBsTime = "";

        if(list!=null && list.size()>0){
            MsgRecords msg = list.get(0);
            tempoFreq = msg.getFrequency();
            tempoBsTime = msg.getBsTime();
            isRightUpdatedFlag = isRightUpdated(msg);
            minFrequency = tempoFreq;
            // 第一个暂时为最小频率
        }
        // The loop starts at 1 because record 0 is the reference. Example: codes "40","30","40"
        // give isSameFreqFlag false and minFrequency "30".
        for (int i = 1; i < list.size(); i++) {
            MsgRecords msg = list.get(i);
            String freq = msg.getFrequency();
            if(isSameFreqFlag && !tempoFreq.equals(freq)){
                isSameFreqFlag = false;
            }
            String bsTime = list.get(i).getBsTime();
            if(isSameBsTimeFlag && !tempoBsTime.equals(bsTime)){
                isSameBsTimeFlag = false;
            }
            if(isRightUpdatedFlag && !isRightUpdated(msg)){
                isRightUpdatedFlag = false;
            }
            // Two-digit codes compare as strings in the same order as they would numerically.
            if(freq.compareTo(minFrequency)<0){
                minFrequency = freq;
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put(IS_SAME_FREQ_FLAG, isSameFreqFlag);
        map.put(IS_SAME_BSTIME_FLAG, isSameBsTimeFlag);
        map.put(IS_RIGHT_UPDATED_FLAG, isRightUpdatedFlag);
        map.put(MIN_FREQUENCY, minFrequency);
        return map;
    }

    /**
     * 判断此次更新是否正确
     * @param msg
     * @return
     */
    private boolean isRightUpdated(MsgRecords msg){
        boolean flag = true;
        String freq = msg.getFrequency();
        String updateTime = msg.getUpdateTime();

        // A record with a null or empty update time never counts as updated.
        if(updateTime==null || "".equals(updateTime)){
            return false;
        }
        // 频率小于一天，即一天内多次更新
        if(freq.compareTo(MsgUtil.DAY) <= 0 ) {
            // 今天的第一个批次，小于一天的只能判断是否是今天，无法判断批次
            String todayStr = DateUtils.getCurrDateStr();
            if(!updateTime.startsWith(todayStr)){
                flag = false;
            }
        }else if( freq.compareTo(MsgUtil.WEEK) == 0){
            // 本周
            try {
                Date currentMonday = DateUtils.getThisWeekMonday(new Date()); // 周一
                // Compares the formatted current Monday with the first ten characters of
                // updateTime; a positive result means the update came before this Monday. Any
                // exception, such as an updateTime shorter than ten characters, is printed and
                // leaves flag true.
                int i = DateUtils.format(currentMonday).compareTo(updateTime.substring(0,10));
                if(i > 0){
                    // updateTime 还没晚于本周一
                    flag = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if( freq.compareTo(MsgUtil.MONTH) == 0 ){
            // 本月
            String monthStr = DateUtils.getNow("yyyy-MM");
            if(!updateTime.startsWith(monthStr)){
                flag = false;
            }
        }

        // Codes outside the three branches, such as YEAR "70", keep flag true.
        return flag;
    }

    /**
     * Applies the same period rules as isRightUpdated to the send time. True means a message was
     * already sent in the current period for freq; a null or empty sendTime counts as never sent.
     */
    private boolean hasSended(String sendTime, String freq) {
        boolean flag = true;
        if(sendTime==null || "".equals(sendTime)){
            return false;
        }
        // 频率小于一天，即一天内多次更新
        if(freq.compareTo(MsgUtil.DAY) <= 0 ) {
            // 今天的第一个批次，小于一天的只能判断是否是今天，无法判断批次
            String todayStr = DateUtils.getCurrDateStr();
            if(!sendTime.startsWith(todayStr)){
                flag = false;
            }
        }else if( freq.compareTo(MsgUtil.WEEK) == 0){
            // 本周
            try {
                Date currentMonday = DateUtils.getThisWeekMonday(new Date()); // 周一
                int i = DateUtils.format(currentMonday).compareTo(sendTime.substring(0,10));
                if(i > 0){
                    // sendTime 还没晚于本周一
                    flag = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if( freq.compareTo(MsgUtil.MONTH) == 0 ){
            // 本月
            String monthStr = DateUtils.getNow("yyyy-MM");
            if(!sendTime.startsWith(monthStr)){
                flag = false;
            }
        }

        return flag;
    }
}
