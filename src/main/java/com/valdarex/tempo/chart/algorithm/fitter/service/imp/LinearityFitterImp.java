/*
 * Fits the straight line y = slope*x + intercept through LinearRegression. fit stores the axis
 * names first, fits on the pairs that FitterUtils.dropNull keeps, and stores the two coefficients.
 * It predicts over the raw x data for the result, scores the kept pairs with getStats, and renders
 * the equation with getExpr.
 */
package com.valdarex.tempo.chart.algorithm.fitter.service.imp;

import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterParam;
import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterResult;
import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException;
import com.valdarex.tempo.chart.algorithm.fitter.service.BaseUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitter.service.IUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitting.FitterUtils;
import com.valdarex.tempo.chart.algorithm.fitting.LinearRegression;
import com.valdarex.tempo.chart.algorithm.fitting.PurData;

/**
 * @Description :线性回归
 */
public class LinearityFitterImp extends BaseUnivariateFitter implements IUnivariateFitter {
	public static final String CODE = "LINEARITY-FITTER";

	public LinearityFitterImp() {
	}
	
	@Override
	public String getFitterCode() {
		return CODE;
	}
	
	@Override
	public int getParamNum() {
		return 2;
	}

	@Override
    public UnivariateFitterResult fit(UnivariateFitterParam param) throws UnivariateFitterException {
		String xName = param.getxName();
		String yName = param.getyName();
		// The names are stored before fitting because getExpr later reads them from the base
		// class.
		setxName(xName);
    	setyName(yName);
    	
		double [] xData = param.getxData();
		double [] yData = param.getyData();
    	/**清洗后有效数据*/
		PurData purData = FitterUtils.dropNull(xData, yData);
		double [] purXs = purData.xData();
		double [] purYs = purData.yData();
		
		LinearRegression linearRegression = new LinearRegression();
		// The coefficients arrive as slope first and intercept second, the order predict and
		// getExpr rely on.
		double[] params = linearRegression.fit(purXs, purYs, xName, yName);//得到回归方程参数
		setParamValues(params);
		
		/**原始数据预测值*/
		double [] y_pred = predict(xData);
		/**有效数据预测值*/
		double [] pury_pred = predict(purXs);
		/**预测数据的状态*/
		double[] stats = getStats(purYs, pury_pred);
		
		String equation = getExpr();
		
		UnivariateFitterResult result = new UnivariateFitterResult();
		result.setFunExp(equation);
		result.setR2(stats[0]);
		result.setpValue(stats[1]);
		result.setyData(y_pred);
		
		return result;
	}

	@Override
	public double[] predict(double[] xs) throws UnivariateFitterException {
		double[] predictions = new double[xs.length];
		double[] coefs = getParamValues();
		//y=b*x+a
		for (int i = 0; i < xs.length; i++) {
			// For coefs {2, 1} and x = 3 this gives 2*3 + 1 = 7.
			predictions[i] = coefs[0] * xs[i] + coefs[1];
		}
		return predictions;
	}
	
	@Override
	public String getExpr(){
        double[] coefs = getParamValues();
        String xName = getxName();
        String yName = getyName();
        
        String express = yName + " = ";
		express += FitterUtils.cutOut(coefs[0]) + "*" + xName;
		// An intercept of 0 takes the else branch and prints " - 0"; for coefs {2, -1} the text
		// ends in " - " and 1 rather than "+ -1".
		if (coefs[1] > 0) {
			express += " + " + FitterUtils.cutOut(coefs[1]);
		} else {
			express += " - " + Math.abs(FitterUtils.cutOut(coefs[1]));
		}
		return express;
	}
	
}
