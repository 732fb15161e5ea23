/*
 * Counts logged-in users and their sessions from a shared cache entry and logs both totals each
 * time the scheduler runs this job. The cache maps each user key to that user's list of session
 * ids, so users are the map size and sessions are the sum of the list sizes.
 */
package com.valdarex.tempo.job;

import com.valdarex.tempo.schedule.job.BaseJob;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

public class PAXCOnlineSessionLogJob extends BaseJob{
	
	private Logger logger = Logger.getLogger(PAXCOnlineSessionLogJob.class);

	@Override
	public boolean executeJob(JobExecutionContext context, String logid) {
		try{
			@SuppressWarnings("unchecked")
			Map<String, List<String>> userSessionIdMap = (Map<String, List<String>>) SysCacheServiceFacade.get("CACHE_SESSION_ID_KEY");
			int onlineSessionNum = 0;
			int onlineUserNum = 0;
			// If the cache has no entry, both counts stay zero and zeros are still logged.
			if(userSessionIdMap != null){
				onlineUserNum = userSessionIdMap.size();
				Iterator<Entry<String, List<String>>> iter = userSessionIdMap.entrySet().iterator();
				while(iter.hasNext()){
					Entry<String, List<String>> c = iter.next();
					// Example: two users holding 1 and 3 sessions give 2 users and 4 sessions.
					int tempNum = c.getValue().size();
					onlineSessionNum = onlineSessionNum + tempNum;
				}
			}
			
			logger.info("当前在线用户数："+onlineUserNum+", "
					+ "当前在线会话数："+onlineSessionNum);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.error("打印在线session日志任务执行出错!", e);
			return false;
		}
	}

}
