/*
 * Physical-model factory built on InceptorFactoryBase's row-number logic. It adds its own
 * expression visitor, Hive-style table-name qualification and an instance entry point for range
 * paging.
 */
package com.valdarex.tempo.datasource.type.inceptor.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class InceptorPFactory extends InceptorFactoryBase {

    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        // A new visitor is made for each expression, bound to the expression's parent column and
        // this factory's database type.
        InceptorStatementVisitor visitor = new InceptorStatementVisitor(expr.getParent(),this.getDbType());
        return StatementAdapter.statmentToSQL(expr,visitor,this);
    }

    @Override
    protected String dealTableName(String orign,String schema,String catelog){
        return TableNameDealer.dealHiveName(orign,schema,catelog);
    }

    public String limitToSQL(Limit limit,String modelSql) throws SqlGeneratorException {
        // Delegates to the shared static helper, passing this factory so its getLimitStartEnd
        // computes the range.
        return InceptorFactoryBase.limitToSQL(this,limit,modelSql);
    }

}
