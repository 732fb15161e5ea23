package com.valdarex.tempo.udf.context;

import com.valdarex.tempo.udf.context.impl.UDFDataResultContext;
import com.valdarex.tempo.udf.context.model.UDFSceneColumn;

import java.util.List;

/**
 * 自定义函数中应含有的上下文信息
 */
public interface IUDFContext {

    /**
     * 获取方法计算结果上下文，
     * 1.指定列的数据
     * 2.全部结果集
     * @return
     */
    public IUDFDataResultContext getDataResultContext();

    /**
     * 获取场景信息及自定义函数表达式上下文
     * @return
     */
    public List<UDFSceneColumn> getSceneColumnContext();

    /**
     * 设置方法计算结果上下文
     * @param dataResultContext
     */
    public void setDataResultContext(UDFDataResultContext dataResultContext);

    /**
     * 设置场景信息上下文
     * @param sceneColumnContext
     */
    public void setSceneColumnContext(List<UDFSceneColumn> sceneColumnContext);

    /**
     * 返回当前的图形类型
     * @return
     */
    public String getChartNodeType();

    /**
     * 设置当前的图形类型，用于判断区分交叉表card与其它图形
     * @param chartNodeType
     */
    public void setChartNodeType(String chartNodeType);

}
