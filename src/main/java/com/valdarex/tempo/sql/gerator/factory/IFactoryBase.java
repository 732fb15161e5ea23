package com.valdarex.tempo.sql.gerator.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.model.core.Model;

/**
 * 一种数据库的 SQL 生成工厂. 数据源插件以类的形式提供(物理层 P 与逻辑层 V 各一个),
 * 由 FactorysRegister 按数据源类型创建.
 */
public interface IFactoryBase {

    /**
     * 数据源类型, 如 mysql
     */
    String getDbType();

    void setDbType(String dbType);

    /**
     * 模型转换为 SQL 语句
     */
    @SuppressWarnings("rawtypes")
    String modelToSQL(Model model) throws SqlGeneratorException;
}
