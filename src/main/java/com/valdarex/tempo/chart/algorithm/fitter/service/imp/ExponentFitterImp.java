/*
 * Fits y = a*exp(b*x) + c by delegating to ExponentRegression. fit keeps the pairs that
 * FitterUtils.dropNull returns, stores the axis names and three coefficients in the base class,
 * predicts over the raw x data for the result, and scores predictions on the kept pairs with
 * getStats. getExpr then renders the stored coefficients as text.
 */
package com.valdarex.tempo.chart.algorithm.fitter.service.imp;

import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterParam;
import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterResult;
import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException;
import com.valdarex.tempo.chart.algorithm.fitter.service.BaseUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitter.service.IUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitting.ExponentRegression;
import com.valdarex.tempo.chart.algorithm.fitting.FitterUtils;
import com.valdarex.tempo.chart.algorithm.fitting.PurData;

/**
 * @Description :指数拟合
 */
public class ExponentFitterImp extends BaseUnivariateFitter implements IUnivariateFitter {
	public static final String CODE = "EXPONENT-FITTER";
	
	public ExponentFitterImp() {
	}
	
	@Override
	public String getFitterCode() {
		return CODE;
	}

	@Override
	public int getParamNum() {
		// The three coefficients are a, b and c, in the order that getExpr reads them.
		return 3;
	}
	
	@Override
    public UnivariateFitterResult fit(UnivariateFitterParam param) throws UnivariateFitterException {
		double [] xData = param.getxData();
		double [] yData = param.getyData();
		PurData purData = FitterUtils.dropNull(xData, yData);
		double [] purXs = purData.xData();
		double [] purYs = purData.yData();
        
        String xName = param.getxName();
        String yName = param.getyName();
        setxName(xName);
    	setyName(yName);
        
        ExponentRegression expMoel = ExponentRegression.fitModel(purXs, purYs);
        // Must run before predict and getExpr, which both read the stored coefficients.
        setParamValues(expMoel.getParams());//获取拟合后参数
        /**预测数据*/
        double[] predictData = predict(xData);
        // Scoring uses only the kept pairs, while the result holds one prediction per original x.
        double[] pury_pred = predict(purXs);
        double[] r2pValue = getStats(purYs, pury_pred);//拟合状态
        
        UnivariateFitterResult resultModel = new UnivariateFitterResult();
        resultModel.setFunExp(getExpr());
        resultModel.setpValue(r2pValue[1]);
        resultModel.setR2(r2pValue[0]);
        resultModel.setyData(predictData);
        return resultModel;
	}

	@Override
	public double[] predict(double[] xs) {
		double[] params = getParamValues();
		double[] result = ExponentRegression.predict(xs, params);
		return result;
	}

	@Override
	public String getExpr() {
		 double [] params = getParamValues();
		 String sign = " + ";
		 // A negative c such as -3 is written as " - " and then its absolute value, so the text
		 // never reads "+ -3"; c equal to 0 keeps " + ".
		 if(params[2]<0){
			 sign = " - ";
		 }
	     String expr = getyName() + "=" + FitterUtils.cutOut(params[0]) + "*" + "exp("  + FitterUtils.cutOut(params[1]) + "*" + getxName() + ")" + sign + Math.abs(FitterUtils.cutOut(params[2]));
		 return expr;
	}

}
