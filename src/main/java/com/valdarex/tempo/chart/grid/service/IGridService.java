/*
 * Grid service contract for offline export file records and footer totals. buildFooterData
 * computes a footer totals row from chart JSON against a data source. uploadFootData appends that
 * row to the first sheet of an exporter's workbook. saveDataToFile builds the file record and
 * hands it to saveOffLineFileInfo, which also stores a permission row for it.
 */
package com.valdarex.tempo.chart.grid.service;

import com.valdarex.tempo.chart.grid.service.impl.JSONToExcelExporter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IGridService {

    /**
     * Saves the file record together with a newly built permission record that points at the
     * file's id.
     */
    public void saveOffLineFileInfo(OffLineFileBean fileInfo);

    /**
     * 
     * 描述: 构建表格底部合计行
     */
    public Map<String, Object> buildFooterData(String json, DataSourceModel datasource);

    /**
     * 
     * 描述: 保存数据
     */
    public void saveDataToFile(HttpServletRequest request, ChartParams chartParams, String tableName, String fileId,
            List<String> tableFid);

    /**
     * 
     * 描述: 上传底部合计行数据
     */
    public void uploadFootData(String json, DataSourceModel datasource, List<String> keys, Boolean footerrow,
            JSONToExcelExporter jee, HttpServletRequest request, HttpServletResponse response,
            boolean isOffline, String fileId) throws IOException;
    
}
