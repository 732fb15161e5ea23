/*
 * Contract for user-defined functions: a name and two invoke forms, one of which also receives the
 * call context.
 */
package com.valdarex.tempo.udf.function;

import com.valdarex.tempo.udf.context.IUDFContext;
import com.valdarex.tempo.udf.exception.UDFException;
import com.valdarex.tempo.udf.model.UDFExpr;

public interface IFunction {

    public Object invoke(UDFExpr epxr) throws UDFException;

    public Object invoke(IUDFContext context,UDFExpr epxr) throws UDFException;

    public String getFunctionName();
}
