/*
 * Generates physical-layer SQL for the WebMem source, but modelToSQL returns JSON rather than
 * plain SQL. The base class produces the SQL, and that text is packed into a SqlModel together
 * with cached per-table parameters, HTTP headers and the model's own parameters before
 * serialization. Expressions are rendered through WebMemStatementVisitor, table names through
 * TableNameDealer.dealWebMemName, and limits through the shared helper in WebMemFactoryBase.
 */
package com.valdarex.tempo.datasource.type.webmem.factory;

import com.valdarex.tempo.calcite.jdbc.model.SqlModel;
import com.valdarex.tempo.datasource.type.webmem.util.ModelUtils;
import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Model;
import com.valdarex.tempo.utils.JSONUtils;

/***
 * 物理层的时候继承pfactory
 */
public class WebMemPFactory extends WebMemFactoryBase {

    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        // A new visitor is made for each expression, bound to the expression's parent column and
        // this factory's database type.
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
     * 添加特定参数
     * @return  sqlModel(json)
     */
    @Override
    public String modelToSQL(Model model) throws SqlGeneratorException {
        // Order matters. The base SQL comes first, then the cached parameters and headers for
        // every table name in the model, then the parameters attached to the model. The SQL is
        // stored last, and the whole SqlModel is serialized.
        String sql = super.modelToSQL(model);
        SqlModel sqlModel = ModelUtils.getWebParams(model);
        sqlModel = ModelUtils.getConnectParams(sqlModel,model);

        sqlModel.setSql(sql);
        String queryString = JSONUtils.object2String(sqlModel);
        return queryString;

    }

}
