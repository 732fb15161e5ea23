/*
 * Logical-layer counterpart of the physical factory, built on VFactoryBase, with the same visitor,
 * table-name handling and limit clause. Its modelToSQL also records a zero-based row range in the
 * SqlModel before serializing it to JSON, so the caller receives JSON rather than bare SQL.
 */
package com.valdarex.tempo.datasource.type.webmem.factory;

import com.valdarex.tempo.calcite.jdbc.model.SqlModel;
import com.valdarex.tempo.datasource.type.webmem.util.ModelUtils;
import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Model;
import com.valdarex.tempo.utils.JSONUtils;

/***
 * 逻辑层继承VFactoryBase
 */
public class WebMemVFactory extends VFactoryBase {

    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new WebMemStatementVisitor(expr.getParent(), getDbType()), this);
    }

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealWebMemName(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return WebMemFactoryBase.limitToSQL(this,limit,modelSql);
    }

    /**
     * 逻辑层添加特定参数
     * @return  sqlModel(json)
     */
    @Override
    public String modelToSQL(Model model) throws SqlGeneratorException {
        String sql = super.modelToSQL(model);
        SqlModel sqlModel = ModelUtils.getWebParams(model);
        // 逻辑层 limit
        Limit limit = model.getLimit();
        if (limit != null) {
            // The 1-based start and end become zero-based. For rows 11 to 20, begin is 10 and end
            // is 19, while the SQL from limitToSQL carries "limit 21". When start is 1 (begin 0),
            // no range is set and the SQL's "limit end-start+1" alone bounds the rows.
            int[] startEnd = getLimitStartEnd(limit);
            int start = startEnd[0] - 1;
            int end = startEnd[1] - 1;
            if(start != 0) {
                sqlModel.setLimitBegin(start);
                sqlModel.setLimitEnd(end);
            }

        }
        // Model-level parameters are added after the cached ones and after the range, and the SQL
        // is set just before serialization.
        sqlModel = ModelUtils.getConnectParams(sqlModel,model);
        sqlModel.setSql(sql);
        String queryString = JSONUtils.object2String(sqlModel);
        return queryString;

    }


}
