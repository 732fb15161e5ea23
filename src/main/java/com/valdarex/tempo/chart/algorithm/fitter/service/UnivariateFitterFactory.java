/*
 * Finds every IUnivariateFitter implementation through Java's ServiceLoader once, when the class
 * loads, and keys them by fitter code. Lookups return a fresh instance of the registered class, so
 * the fitted state that each fitter keeps is not shared between callers.
 */
package com.valdarex.tempo.chart.algorithm.fitter.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * @Description :一元拟合算法工厂
 */
public class UnivariateFitterFactory {

	// 注册的拟合算法
	private static Map<String, IUnivariateFitter> chartFittersRegister = new HashMap<>();
	
	static {
		//将每个算法放入注册工厂表
		ServiceLoader<IUnivariateFitter> fitterImpls= ServiceLoader.load(IUnivariateFitter.class);
		Iterator<IUnivariateFitter> it = fitterImpls.iterator();  
        while(it.hasNext()){  
        	IUnivariateFitter fitter = it.next();
            // Registration stops at the first provider that fails to load, since the loader's
            // iterator throws from here.
            chartFittersRegister.put(fitter.getFitterCode(), fitter);
        } 
	}
	
	/**
	 * @Description 每次调用返回一个新实例，无法实例化时返回注册的实例
	 */
	public static IUnivariateFitter getChartFittersImp(String fitterCode){
		// An unknown code gives null here, and the getClass call below then throws
		// NullPointerException.
		IUnivariateFitter fitter = chartFittersRegister.get(fitterCode);
		try {
			return fitter.getClass().newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			// Falls back to the single registered instance, which every caller hitting this path
			// then shares.
			return fitter;
		}
		
	}
}
