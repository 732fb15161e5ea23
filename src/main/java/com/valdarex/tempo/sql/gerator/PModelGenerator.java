package com.valdarex.tempo.sql.gerator;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactorysRegister;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.SqlResult;

/**
 * 用数据源类型登记的物理层工厂, 由 PModel 生成 SQL.
 */
public class PModelGenerator {

    private final String dbType;
    private final String version;

    /**
     * @param dbType 数据源类型
     * @param version 调用方标明的生成版本
     */
    public PModelGenerator(String dbType, String version) {
        this.dbType = dbType;
        this.version = version;
    }

    public SqlResult doGen(PModel model) throws SqlGeneratorException {
        return new SqlResult(FactorysRegister.getPFactory(dbType).modelToSQL(model));
    }

    public String getVersion() {
        return version;
    }
}
