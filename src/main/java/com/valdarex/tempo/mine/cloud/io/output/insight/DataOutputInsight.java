/*
 * Serializable InsightData carrying column statistics: the count and names of numeric, string and
 * date columns, plus a proNum/proName pair. Counts start at 0 and names start as the empty string,
 * so a getter returns null only after a setter has stored null.
 */
package com.valdarex.tempo.mine.cloud.io.output.insight;

import com.valdarex.tempo.mine.operator.insight.InsightData;

public class DataOutputInsight extends InsightData {
	private static final long serialVersionUID = -5608440797340597971L;
	private int proNum = 0 ;
	private String proName = "" ;
	private int numberNum=0;//输入数值列个数
	/**
	 * Each name field is one String, so several column names share it in whatever joined form the
	 * caller chooses.
	 */
	private String numberName="";//属性列名称
	private int stringNum=0;//字符列个数
	private String stringName="";//字符列名称
	private int dateNum=0;//日期列个数
	private String dateName="";//日期列名称

	
	
	public int getProNum() {
		return proNum;
	}
	public void setProNum(int proNum) {
		this.proNum = proNum;
	}
	public String getProName() {
		return proName;
	}
	public void setProName(String proName) {
		this.proName = proName;
	}
	public int getNumberNum() {
		return numberNum;
	}
	public void setNumberNum(int numberNum) {
		this.numberNum = numberNum;
	}
	public String getNumberName() {
		return numberName;
	}
	public void setNumberName(String numberName) {
		this.numberName = numberName;
	}
	public int getStringNum() {
		return stringNum;
	}
	public void setStringNum(int stringNum) {
		this.stringNum = stringNum;
	}
	public String getStringName() {
		return stringName;
	}
	public void setStringName(String stringName) {
		this.stringName = stringName;
	}
	public int getDateNum() {
		return dateNum;
	}
	public void setDateNum(int dateNum) {
		this.dateNum = dateNum;
	}
	public String getDateName() {
		return dateName;
	}
	public void setDateName(String dateName) {
		this.dateName = dateName;
	}
	
	
	
	
}
