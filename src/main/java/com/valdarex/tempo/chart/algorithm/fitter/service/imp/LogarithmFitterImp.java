/*
 * Fits y = a*ln(x) + b by passing the kept pairs to LogRegression. The axis names and two
 * coefficients are stored in the base class. Predictions take the natural log of each x, after
 * checking every x with FitterUtils.checkValuesPositive, and a failing value raises
 * UnivariateFitterException. The result's y values cover the raw x data, while R² and p-value come
 * from the kept pairs.
 */
package com.valdarex.tempo.chart.algorithm.fitter.service.imp;

import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterParam;
import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterResult;
import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException;
import com.valdarex.tempo.chart.algorithm.fitter.service.BaseUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitter.service.IUnivariateFitter;
import com.valdarex.tempo.chart.algorithm.fitting.FitterUtils;
import com.valdarex.tempo.chart.algorithm.fitting.LogRegression;
import com.valdarex.tempo.chart.algorithm.fitting.PurData;

/**
 * @Description :对数拟合
 */
public class LogarithmFitterImp extends BaseUnivariateFitter implements IUnivariateFitter {
	public static final String CODE = "LOGARITHM-FITTER";

	public LogarithmFitterImp() {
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
		// A new regression object is made on each call, so nothing carries over between fits.
		LogRegression fitter = new LogRegression();
		String xName = param.getxName();
		String yName = param.getyName();
		setxName(xName);
    	setyName(yName);
    	
		// As in the other fitters, only the pairs kept by dropNull are fitted and scored.
		double [] xData = param.getxData();
		double [] yData = param.getyData();
		PurData purData = FitterUtils.dropNull(xData, yData);
		/**拟合过程*/
		double[] params = fitter.fit(purData.xData(), purData.yData(), xName, yName);
		setParamValues(params);
		/**预测数据*/
		double[] y_pred = predict(xData);
		/**拟合指标*/
		double [] stats = getStats(purData.yData(), predict(purData.xData()));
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
		// The check runs before any log is taken, so a rejected array produces no partial
		// predictions.
		boolean flag = FitterUtils.checkValuesPositive(xs);
		if (flag == false) {
			throw new UnivariateFitterException("做对数趋势预测时，自变量x的值不能为负！");
		}
			
		double[] predictions = new double[xs.length];
		double[] coefs = getParamValues();
		for (int i = 0; i < xs.length; i++) {
			// Math.log is the natural log: for coefs {2, 1}, x = 1 gives 1 and x = e gives 3.
			predictions[i] = coefs[0] * Math.log(xs[i]) + coefs[1];
		}
		return predictions;
	}
	
	@Override
	public String getExpr(){
        double[] coefs = getParamValues();
        String xName = getxName();
        String yName = getyName();
        
        String express = yName + " = ";
		// "log" in the text means the natural log, matching Math.log in predict.
		express += FitterUtils.cutOut(coefs[0]) + "*log(" + xName + ")";
		// An intercept of 0 falls to the else branch and prints " - 0"; a negative one prints " -
		// " and its absolute value.
		if (coefs[1] > 0) {
			express += " + " + FitterUtils.cutOut(coefs[1]);
		} else {
			express += " - " + Math.abs(FitterUtils.cutOut(coefs[1]));
		}
		
		return express;
	}
	
}
