/*
 * Fits a polynomial of a requested degree through PolynomialRegression. fit keeps the pairs that
 * FitterUtils.dropNull returns and caps the degree by how many pairs remain. It stores the
 * resulting coefficients and names in the base class, predicts over the raw x data for the result,
 * and scores the kept pairs with getStats. Both prediction and the equation text are left to
 * PolynomialRegression.
 */
package com.valdarex.tempo.chart.algorithm.fitter.service.imp;

import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterParam;
import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterResult;
import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException;
import com.valdarex.tempo.chart.algorithm.fitter.service.BaseUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitter.service.IUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitting.FitterUtils;
import com.valdarex.tempo.chart.algorithm.fitting.PolynomialRegression;
import com.valdarex.tempo.chart.algorithm.fitting.PurData;

/**
 * @Description :多项式拟合
 */
public class PolynomeFitterImp extends BaseUnivariateFitter implements IUnivariateFitter {
	public static final String CODE = "POLYNOME-FITTER";
	
	public PolynomeFitterImp() {
	}
	
	@Override
	public String getFitterCode() {
		return CODE;
	}
	
	@Override
	public int getParamNum(){
		// The parameter count is however many coefficients fit stored, so it is only valid after
		// fit; before that, getParamValues is null and this throws.
		return getParamValues().length;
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
    	
    	int degree = param.getTimes();//degree表示参数的个数-1（次数）
    	// The degree is lowered to one less than the number of kept points, the most those points
    	// can determine: with 3 points and degree 5 it becomes 2. With no points it becomes -1.
    	if (purXs.length <= degree) {
    		degree = purXs.length - 1;
    	}
    	
        double[] params = PolynomialRegression.fit(purXs, purYs, xName, yName, degree);
        setParamValues(params);//获取拟合后参数
        /**预测数据*/
        double[] predictData = predict(xData);
        double[] pury_pred = predict(purXs);
        double[] r2pValue = getStats(purYs, pury_pred);//预测的拟合状态
        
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
		double[] result = PolynomialRegression.predict(xs, params);
		return result;
	}
	
	@Override
	public String getExpr() {
		double[] params = getParamValues();
		String expr =  PolynomialRegression.getExpre(getxName(), getyName(),params);
		return expr;
	}
}
