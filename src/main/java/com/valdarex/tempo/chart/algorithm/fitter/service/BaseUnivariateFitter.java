/*
 * Base class that a concrete fitter extends to share fitted state and goodness-of-fit scoring. A
 * subclass's fit stores the axis names and fitted coefficients here, then calls its own predict
 * and getExpr, which read them back. It then passes observed and predicted y to getStats, which
 * returns R² and an F-test p-value. The stored state means one instance serves one fit at a time.
 */
package com.valdarex.tempo.chart.algorithm.fitter.service;

import com.valdarex.tempo.chart.algorithm.fitting.FitterUtils;

import flanagan.analysis.Stat;

/**
 * @Description :一元拟合算法基类
 */
public abstract class BaseUnivariateFitter implements IUnivariateFitter {
    
    /**
     * Written by a subclass's fit before predict, getExpr or getStats run; those read it, so
     * calling them first finds it null.
     */
    private double[] paramValues;
    private String xName;
    private String yName;
    
    /**
     * public no parameter constructor
     */
    public BaseUnivariateFitter() {
    }
    
    /**
     * @Description 得到方程参数的个数
     */
    public abstract int getParamNum();

    /**
     * @Description 拟合预测
     */
    public abstract double[] predict(double[] xs) throws Exception;

    /**
     * @Description 得到计算类型表达式
     */
    public abstract String getExpr();

    /**
     * @Description 得到状态分析参数
     * @param y_obs 实际值
     * @param y_pred 预测值，它是经过拟合计算得来的
     * @return 返回值是一个数组，第一个元素是R2，即决定系数；第二个元素是pValue
     */
    public double[] getStats(double[] y_obs, double[] y_pred) {
        // The length comes from y_obs alone, so y_pred must have at least as many entries.
        int len = y_obs.length;
        double mean_pred = 0;
        double mean_obs = 0;
        double[] errors = new double[len];
        double sse = 0;// sum of squared error//平方和
        for (int i = 0; i < len; i++) {
            errors[i] = y_pred[i] - y_obs[i];
            mean_pred += y_pred[i];
            mean_obs += y_obs[i];
            sse += errors[i] * errors[i];// 计算的是观察值与拟合值之间的误差，方便计算残差
        }
        mean_pred = mean_pred / (double) len;
        mean_obs = mean_obs / (double) len;
        double ssr = 0;// sum of the squared deference of predict and y //变量之间的平方和
        for (int j = 0; j < len; j++) {// 计算的是拟合值与均值之间的误差，计算方差
            // For y_obs {1,2,3} and y_pred {1,2,4}: sse is 1, mean_obs is 2, ssr is 1+0+4 = 5, sst
            // is 6 and r2 is 5/6.
            ssr += (y_pred[j] - mean_obs) * (y_pred[j] - mean_obs);

        }
        double sst = sse + ssr;//总平方和
        double r2 = 0;
        double pValue = 0;
        // A perfect fit returns R² 1 with p-value 0, and so does empty input, since sse stays 0. A
        // constant prediction at the observed mean gives R² 0 and p-value 1.
        if (sse == 0) {//误差平方和，为0时，拟合为100%
            r2 = 1;
        } else if (ssr == 0) {
            pValue = 1;
        } else {
            r2 = ssr / sst;//R2越高，说明该因素与目标因子关系越密切
            //验证方程统计意义
            int paramNum = getParamNum();
            int df1 = paramNum - 1;
            // With 2 parameters and 5 points the F-test gets df1 = 1 and df2 = 3; when points do
            // not exceed parameters, df2 is forced to 1 so the test never gets a zero or negative
            // degree of freedom.
            int df2 = len - paramNum > 0 ? len - paramNum : 1;
            //ssr越大，说明拟合方程越可靠；sse越小，误差越小。
            pValue = Stat.fTestProb(ssr, df1, sse, df2);
        }
        r2 = FitterUtils.cutOut(r2);
        pValue = FitterUtils.cutOut(pValue);
        double[] stats = { r2, pValue };
        return stats;
    }
   
    
    public double[] getParamValues() {
        return paramValues;
    }

    public void setParamValues(double[] paramValues) {
        this.paramValues = paramValues;
    }

    public String getxName() {
        return xName;
    }

    public void setxName(String xName) {
        this.xName = xName;
    }

    public String getyName() {
        return yName;
    }

    public void setyName(String yName) {
        this.yName = yName;
    }

}
