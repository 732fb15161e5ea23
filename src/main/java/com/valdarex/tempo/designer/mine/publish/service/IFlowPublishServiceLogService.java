/*
 * Contract for service run logs. It covers saving, updating and fetching single records, the last
 * five logs of a service, success and failure counts, deletion by service, paging, and map-driven
 * statistics on status, month and the highest success and failure rates.
 */
package com.valdarex.tempo.designer.mine.publish.service;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceLog;
import com.valdarex.tempo.jpa.web.GridView;

import java.util.List;
import java.util.Map;

public interface IFlowPublishServiceLogService {

	public List<FlowPublishServiceLog> lastFiveLogs(String serviceId);
	
	public FlowPublishServiceLog save(FlowPublishServiceLog log);
	
	public void update(FlowPublishServiceLog log);

	public int successCount(String serviceId);

	public int failCount(String serviceId);

	public FlowPublishServiceLog getLog(String logId);

	public void deleteByServiceId(String serviceId);

	public GridView page(Map map);

	public Map status(Map map);

	public Map month(Map map);

	public Map highestSuccessRates(Map map);

	public List highestFailureRates(Map map);
	
}
