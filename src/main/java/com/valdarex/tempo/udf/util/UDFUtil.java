/*
 * Static registry that maps lowercased function names to their IFunction implementations, so
 * lookups ignore case. The static block builds one instance of each of the five implementations
 * when the class first loads. isUDF and getFunction both lowercase the given id before reading the
 * map.
 */
package com.valdarex.tempo.udf.util;

import com.valdarex.tempo.udf.function.IFunction;
import com.valdarex.tempo.udf.function.impl.UDFAccRatioFunction;
import com.valdarex.tempo.udf.function.impl.UDFAccSumFunction;
import com.valdarex.tempo.udf.function.impl.UDFDiffFunction;
import com.valdarex.tempo.udf.function.impl.UDFRatioFunction;
import com.valdarex.tempo.udf.function.impl.UDFTReverseDiffFunction;

import java.util.HashMap;
import java.util.Map;

public class UDFUtil {

    public static final String UDF_COL_NAME_SUFFIX = "_TEMPO_UDF_";

    /**
     * Public and mutable, so other code can add or replace entries after the static block has run.
     */
    public static Map<String,IFunction> udfFunctionsMap = new HashMap<String,IFunction>();

    static{
        UDFDiffFunction diff = new UDFDiffFunction();
        UDFRatioFunction ratio = new UDFRatioFunction();
        UDFAccRatioFunction accRatio = new UDFAccRatioFunction();
        UDFAccSumFunction accSum = new UDFAccSumFunction();
        UDFTReverseDiffFunction rDiff = new UDFTReverseDiffFunction();
        // Keys are lowercased here and again at lookup, so any casing of a registered name finds
        // the same entry; if two implementations reported the same name, the later put would
        // replace the earlier one.
        udfFunctionsMap.put(diff.getFunctionName().toLowerCase(),diff);
        udfFunctionsMap.put(ratio.getFunctionName().toLowerCase(),ratio);
        udfFunctionsMap.put(accRatio.getFunctionName().toLowerCase(),accRatio);
        udfFunctionsMap.put(accSum.getFunctionName().toLowerCase(),accSum);
        udfFunctionsMap.put(rDiff.getFunctionName().toLowerCase(),rDiff);
    }

    /**
     * A null functionId throws NullPointerException from toLowerCase rather than returning false.
     */
    public static boolean isUDF(String functionId){
        return udfFunctionsMap.get(functionId.toLowerCase()) != null;
    }

    /**
     * Returns null when no implementation is registered under that name.
     */
    public static IFunction getFunction(String functionId){
        return udfFunctionsMap.get(functionId.toLowerCase());
    }

}
