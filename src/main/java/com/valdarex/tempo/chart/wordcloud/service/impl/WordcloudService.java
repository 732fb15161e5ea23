/*
 * Queries word-cloud data and reshapes each row into a "name"/"value" pair. getData fetches the
 * grid under a row limit and trims it with a localized notice when it is too long. transData runs
 * after that. It finds the dimension and measure columns by area code, renames their entries in
 * every usable row, and drops rows with a missing or blank name or a missing value.
 */
package com.valdarex.tempo.chart.wordcloud.service.impl;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 词云服务
 */
@Service
public class WordcloudService extends ChartBaseService
{
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit)
    {
        ChartDataResult result = super.queryDataGrid(chartParams, limit);
        // Rows past the limit are cut off, and the result carries the localized
        // "wordcloud.showMaxData" message formatted with the limit.
        super.cutIfOverLength(result, limit, fmtMsg(I18nUtils.getMessage("wordcloud.showMaxData"), limit));
        return result;
    }

    /**
     * 转换数据
     *
     * @param chartParams 图表参数
     * @param result 分析结果
     * @return 分析结果
     */
    public ChartDataResult transData(ChartParams chartParams, ChartDataResult result)
    {
        // Error results are returned untouched. Otherwise the grid is replaced, and it may be
        // replaced with null when no dimension or measure column is found.
        if (!result.isError())
        {
            // 获取数据
            TempoDataGrid dg = (TempoDataGrid)result.getData();
            dg = transform2KV(chartParams.getColumns(), dg);

            result.setData(dg);
        }
        return result;
    }

    private TempoDataGrid transform2KV(List<SceneColumn> columns, TempoDataGrid dataGrid)
    {
        String name = null;
        String value = null;
        // If several columns share an area code, the last one wins. Columns with any other area
        // code are ignored.
        for (SceneColumn s : columns)
        {
            if ("measure".equals(s.getAreaCode()))
            {
                value = s.getAliasName();
            }
            else if ("dimension".equals(s.getAreaCode()))
            {
                name = s.getAliasName();
            }
        }
        if (dataGrid != null && name != null && value != null)
        {
            Stack<Integer> indexs = new Stack<Integer>();
            int index = 0;
            for (Map<String, Object> row : dataGrid)
            {
                Object vName = row.get(name);
                Object vValue = row.get(value);
                // A String name must be non-blank, while a non-String name only needs to be
                // non-null. The value only needs to be non-null.
                if (vName != null && ((vName instanceof String && StringUtils.isNotBlank((String)vName)) || !(vName
                    instanceof String)) && vValue != null)
                {
                    Object rName = vName;
                    // The original keys are removed before the new keys are added, so each kept
                    // row ends up holding only the renamed pair in place of those two columns.
                    row.remove(name);
                    row.remove(value);
                    row.put("name", rName);
                    row.put("value", vValue);
                }
                else
                {
                    indexs.push(index);
                }
                index++;
            }
            // Rows are removed by position, highest index first, so that earlier positions do not
            // shift. For example, if rows 1 and 3 fail, row 3 is removed and then row 1. Removing
            // row 1 first would move the old row 3 to index 2.
            while (!indexs.empty())
            {
                index = indexs.pop();
                dataGrid.remove(index);
            }
            return dataGrid;
        }
        // A null grid or a missing dimension or measure column gives null, not an empty grid.
        return null;
    }
}
