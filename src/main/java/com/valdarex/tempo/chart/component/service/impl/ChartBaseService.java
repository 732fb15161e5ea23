/*
 * Base Spring service for chart data services; subclasses implement getData and build on the
 * protected helpers here. Each query helper resolves the dataset's data source through the
 * permission service, then passes the chart parameters, that source and an optional pager derived
 * from a ChartLimitBean to ChartDataUtil, which builds a data frame or data grid. After querying,
 * callers can trim over-long results with a warning message, or turn selected column values into
 * strings in place. Offline file saves store the file record and a pending permission record
 * filled from DAO lookups.
 */
package com.valdarex.tempo.chart.component.service.impl;

import com.valdarex.tempo.algorithm.AlgorithmInfo;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.IChartBaseService;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFilePermissionBean;
import com.valdarex.tempo.designer.bicommon.common.dao.IOffLineFileDao;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.Dataset;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.model.TempoCollectModel;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({ "unchecked" })
public abstract class ChartBaseService implements IChartBaseService{

	private Logger logger = Logger.getLogger(ChartBaseService.class);
	// Used only by getDsModel, which every query helper calls first.
	@Autowired
	IPermissionService permSerivce;
	// Used only by saveOffLineFileInfo, for the approval number lookup, the user context lookup
	// and both inserts.
	@Autowired
	IOffLineFileDao fileBaseDao;

	@Override
	public abstract ChartDataResult getData(ChartParams chartParams,
			Object userParams, ChartLimitBean limit);

	/**
	 * 为图表提供专门的查看实时数据的方式，在很多情况下，业务要
	 * 求在设计时保存业务片，然后在查看组件中查看数据时，又不使用缓存数据，而
	 * 是实时提取数据，提供此接口方便后续的开发
	 * 
	 * @param chartParams
	 * @param userParams
	 * @param limit
	 */
	@Override
	public ChartDataResult getViewData(ChartParams chartParams,
			Object userParams, ChartLimitBean limit) {
		// This mutates the caller's ChartParams, so caching stays off on that object after the
		// call returns.
		chartParams.setIsCache(false);
		return getData(chartParams, userParams, limit);
	}

	/**
	 * 二次转换，用户可以针对已经获得的数据进行二次处理
	 * 
	 * @param chartParams
	 * @param result
	 * @return
	 */
	@Override
	public ChartDataResult transData(ChartParams chartParams,
			ChartDataResult result) {
		// Default pass-through; subclasses override to post-process the result.
		return result;
	}
	
	/**
	 * 二次转换，用户可以针对已经获得的数据进行二次处理
	 * 
	 * @param chartParams
	 * @param userParams
	 * @param result
	 * @return
	 */
	@Override
	public ChartDataResult transData(ChartParams chartParams,Object userParams,
			ChartDataResult result) {
		return result;
	}

	/**
	 * 获取数据集对应的数据源
	 * 
	 * @param chartParams
	 * @return
	 */
	@Override
	public DataSourceModel getDsModel(ChartParams chartParams) {
		Dataset dt = chartParams.getDataset();
		DataSourceModel dataSource = null;
		// The dataset must be set on the params, since its dsId is the code passed to the
		// permission service.
		dataSource = permSerivce.getDataSourceByCode(dt.getDsId());
		return dataSource;
	}

	/**
	 * 保存离线文件信息
	 * 
	 * @param fileInfo
	 */
	@Override
	public void saveOffLineFileInfo(OffLineFileBean fileInfo) {
		//给文件加上权限
		OffLineFilePermissionBean permis = new OffLineFilePermissionBean();
		// The file id must already be set on fileInfo, because the permission row refers to it.
		permis.setFileId(fileInfo.getId());
		permis.setId(UUID.randomUUID().toString());
		permis.setPermission("1");
		String userId = fileInfo.getUserId();
		permis.setUserId(fileInfo.getUserId());
		permis.setApplyTime(new Date());
		// The approval number is one above the DAO's current maximum; for example, a maximum of 41
		// gives 42.
		permis.setApproveNum(fileBaseDao.getMaxApproveNum() + 1);
		//设置用户所在项目，主题和部门
		Map<String,Object> currentInfo = fileBaseDao.getCurrentInfo(userId,
				fileInfo.getThemeId());
		
		// currentInfo must be non-null, and its upper-case keys are read as they are; a missing
		// key stays null through object2String.
		permis.setDeptName(object2String(currentInfo.get("DEPTNAME")));
		permis.setProjectName(object2String(currentInfo.get("PROJECTNAME")));
		permis.setThemeName(object2String(currentInfo.get("THEMENAME")));
		permis.setHasApproved("0");
		// 保存
		fileBaseDao.saveFileInfo(fileInfo);
		fileBaseDao.saveFilePermission(permis);
	}

	// A null input returns null, not the string "null", so absent lookup values stay empty fields.
	private String object2String(Object o) {
		if(null == o){
			return null;
		}
		return o.toString();
	}

	protected ChartDataResult queryDataFrame(ChartParams chartParams,
			ChartLimitBean limit) {
		DataSourceModel dataSource = getDsModel(chartParams);
		// The limit must be non-null here; the pager takes startIndex and maxIndex + 1, e.g. start
		// 0 and max 999 give buildPager(0, 1000).
		ChartDataResult cdr = ChartDataUtil.buildDataFrameByPage(chartParams,
				dataSource, ChartDataUtil.buildPager(limit.getStartIndex(),
						limit.getMaxIndex() + 1));

		return cdr;
	}

	protected ChartDataResult queryDataGrid(ChartParams chartParams,
			ChartLimitBean limit) {
		DataSourceModel dataSource = getDsModel(chartParams);
		ChartDataResult cdr = ChartDataUtil.buildDataGridByPage(chartParams,
				dataSource, ChartDataUtil.buildPager(limit.getStartIndex(),
						limit.getMaxIndex() + 1));
		return cdr;
	}

	protected ChartDataResult queryDataGrid(ChartParams chartParams,
			ChartLimitBean limit, AlgorithmInfo algorithm) {
		DataSourceModel dataSource = getDsModel(chartParams);
		Map<String,Integer> pager = null;
		// Unlike the other overloads, a null limit is accepted; the null pager is passed on to
		// ChartDataUtil unchanged.
		if(limit != null){
			pager = ChartDataUtil.buildPager(limit.getStartIndex(), limit.getMaxIndex() + 1);
		}
		ChartDataResult cdr = ChartDataUtil.buildDataGridByPage(chartParams,
				dataSource, pager, algorithm);
		return cdr;
	}

	protected ChartDataResult queryLegendDataFrame(ChartParams chartParams,
			ChartLimitBean limit) {
		DataSourceModel dataSource = getDsModel(chartParams);
		ChartDataResult cdr = ChartDataUtil.buildLegendTempoDataFrameByPage(
				chartParams, dataSource, ChartDataUtil.buildPager(
						limit.getStartIndex(), limit.getMaxIndex() + 1));

		return cdr;
	}

	protected ChartDataResult queryCollectDataFrame(ChartParams chartParams,
			TempoCollectModel collectModel) {
		DataSourceModel dataSource = getDsModel(chartParams);
		ChartDataResult cdr = ChartDataUtil.buildCollectsDataFrame(chartParams, dataSource, collectModel);
		return cdr;
	}
	
	protected ChartDataResult queryCollectLegendDataFrame(ChartParams chartParams,
			TempoCollectModel collectModel) {
		DataSourceModel dataSource = getDsModel(chartParams);
		ChartDataResult cdr = ChartDataUtil.buildCollectsLegendDataFrame(chartParams, dataSource, collectModel);
		return cdr;
	}

	// Replaces every literal "{n}" with the limit's maxIndex, e.g. "over {n} rows" with max 1000
	// gives "over 1000 rows"; a null msg yields "".
	protected String fmtMsg(String msg, ChartLimitBean limit) {
		if (msg == null)
			return "";
		return msg.replaceAll("\\{n\\}", limit.getMaxIndex() + "");
	}

	protected void cutIfOverLengthLegend(ChartDataResult result,
			ChartLimitBean limit, String msg) {
		if (!result.isError()) {
			// The cast assumes frame data; a grid result would throw ClassCastException.
			TempoDataFrame df = (TempoDataFrame) result.getData();
			int colSize = df.keySet().size();
			colSize = colSize <= 0 ? 1 : colSize;
			// The row cap is shared across the frame's keys using integer division, e.g. max 1000
			// with 3 keys gives 333; zero keys count as 1 so the division never fails.
			ChartLimitBean newLimit = new ChartLimitBean(limit.getMaxIndex() / colSize);
			cutIfOverLength(result, newLimit, msg);
		}
	}

	// Error results are left as they are, and only frame or grid data is trimmed.
	protected void cutIfOverLength(ChartDataResult result,
			ChartLimitBean limit, String msg) {
		if (!result.isError()) {
			Object data = result.getData();
			boolean overlength = false;
			// The index range is inclusive, so start 0 and max 332 allow 333 rows.
			int len = limit.getMaxIndex() - limit.getStartIndex() + 1;
			if (data instanceof TempoDataFrame) {
				TempoDataFrame df = (TempoDataFrame) data;
				overlength = df.getRowNum() > len;
				if (overlength)
					df.limit(len);
			} else if (data instanceof TempoDataGrid) {
				TempoDataGrid dg = (TempoDataGrid) data;
				overlength = dg.getRowNum() > len;
				if (overlength)
					dg.limit(len);
			}
			// A cut turns the result into a warning carrying msg; results within the cap keep
			// their message and type.
			if (overlength) {
				result.setMsg(msg);
				result.setType("warning");
			}
		}

	}

	protected void cutIfMeasureOverLength(ChartDataResult result,
			ChartLimitBean limit, String msg, ChartParams chartParams) {
		// Same split as the legend case but by measure count, e.g. max 1000 with 4 measures caps
		// rows at 250.
		int measureCount = getMeasureCount(chartParams);
		ChartLimitBean newLimit = new ChartLimitBean(limit.getMaxIndex()
				/ measureCount);
		cutIfOverLength(result, newLimit, msg);
	}

	// Counts columns whose areaType is "measure", returning at least 1 so callers can divide by
	// it; columns must be non-null.
	protected int getMeasureCount(ChartParams chartParams) {
		int count = 0;
		List<SceneColumn> columns = chartParams.getColumns();

		for (SceneColumn col : columns) {
			if ("measure".equals(col.getAreaType()))
				count++;
		}
		if (count == 0)
			count = 1;
		return count;
	}

	// Converts, in place, non-null values of the given columns to their toString form; nulls stay
	// null, and a null result, null data or empty column list changes nothing.
	protected void convertToCharData(ChartDataResult result,
			List<SceneColumn> cols) {
		if (null == result || null == result.getData() || cols == null
				|| cols.size() == 0) {
			return;
		}
		Object data = result.getData();
		if (data instanceof TempoDataFrame) {
			TempoDataFrame df = (TempoDataFrame) data;
			for (int i = 0; i < cols.size(); i++) {
				String aliasName = cols.get(i).getAliasName();
				List rowDatas = df.get(aliasName);
				for (int j = 0; j < rowDatas.size(); j++) {
					Object itemData = rowDatas.get(j);
					if (null != itemData) {
						// Removing and re-adding at the same index keeps each value in its row
						// position.
						rowDatas.remove(j);
						rowDatas.add(j, itemData.toString());
					}
				}
			}
			
		} else if(data instanceof TempoDataGrid) {
			TempoDataGrid dg = (TempoDataGrid) data;
			for (int i = 0; i < dg.size(); i++) {
				TreeMap<String, Object> rowData = dg
						.get(i);
				for (int j = 0; j < cols.size(); j++) {
					String aliasName = cols.get(j).getAliasName();
					Object itemData = rowData.get(aliasName);
					if (null != itemData) {
						rowData.put(aliasName, itemData.toString());

					}
				}
			}
		}
	}
	/**
	 * 判断字段是否数字类型
	 * @param col
	 * @return
	 */
	protected Boolean isNumberColumn(SceneColumn col){
		if(col != null && col.getType() != null){
			// Each type is wrapped in "@" and "#" so only whole, case-sensitive names match; "INT"
			// matches, but "IN" does not.
			String types = "@INT#@FLOAT#@DOUBLE#@NUMBER#";
			if(types.indexOf("@" + col.getType() + "#") > -1){
				return true;
			}else {
				return false;
			}
		}
		return false;
	}
}
