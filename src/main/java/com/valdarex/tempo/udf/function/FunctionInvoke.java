/*
 * Runs a parsed expression through a fresh instance of the function registered under its id.
 */
package com.valdarex.tempo.udf.function;

import com.valdarex.tempo.udf.context.IUDFContext;
import com.valdarex.tempo.udf.exception.UDFException;
import com.valdarex.tempo.udf.model.UDFExpr;
import com.valdarex.tempo.udf.util.UDFUtil;

/**
 * 自定义函数的调度
 */
public class FunctionInvoke {

    /**
     * 自定义函数执行处理
     * @param context
     * @param expr
     * @return
     * @throws UDFException
     */
    public static Object excute(IUDFContext context,UDFExpr expr) throws UDFException{

        String functionId = expr.getId();
        try{
            // Needs a no-argument constructor on the registered class; any failure here or inside
            // invoke, a UDFException included, is rewrapped with its message.
            IFunction functionInst = (IFunction)UDFUtil.getFunction(functionId).getClass().newInstance();
            return functionInst.invoke(context,expr);
        }catch(Exception e){
            e.printStackTrace();
            throw new UDFException("自定义函数处理错误："+e.getMessage());
        }
    }

}
