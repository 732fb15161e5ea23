package com.valdarex.tempo.organization.sync.out;

import java.util.List;
import java.util.Map;

/**
 * 
 * 描述：对外数据交换接口
 */
public interface ISyncOutFacade {
	
    /**
     * 向其它系统推送新增用户数据
     * @param param
     * @return
     */
     boolean syncSysAddUser(Map<String, Object> param);

     /**
      * 向其它系统推送修改用户数据
      * @param param
      * @return
      */
     boolean syncSysUpdateUser(Map<String, Object> param);
     
     /**
      * 向其它系统推送删除用户数据
      * @param param
      * @return
      */
     boolean syncSysDeleteUser(Map<String, Object> param);
     
     /**
      * 向其它系统推送修改用户状态数据(停用,启用)
      * @param param
      * @return
      */
     boolean syncSysUserStatus(Map<String, Object> param);
     
     /**
	  * 第一次获取增量时，从业务系统获取业务数据(如:树基础数据),最大表的长度 ,用于分页处理，避免第一次执行时，由于数据量太大，导致内存溢出
	  * @return
	  */
     public Integer getUserMaxNum();
     
     /**
      * 将log信息通知业务系统，以便于记录同步日志
      * @param param 包括nodeid(设定的主机ID值)，optype(操作类型 1.id推送，2.增量获取，3.主机启动,4.业务系统获取),data(交换过程中的数据),success(数据交换结果,true,false),info(交换的描述信息)，time(时间戳)。
      * @return
      */
     public boolean syncSysAddLog(Map<String, Object> param);
     
     /**
      * 为了开发人员测试方便，返回Map类型数据，该数据将以模拟业务系统的ID的形式存在与测试项目中。
      * @return
      */
     public List<Map<String, Object>> getZFDataSource();
}
