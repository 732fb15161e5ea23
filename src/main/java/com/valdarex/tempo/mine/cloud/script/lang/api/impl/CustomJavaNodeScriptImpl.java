/*
 * Java node script whose custom() does nothing, plus a one-argument shortcut that passes a dataset
 * with the fixed label "View Dataset" to the two-argument viewDFInsight inherited from
 * ScalaJavaNodeScript.
 */
package com.valdarex.tempo.mine.cloud.script.lang.api.impl;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class CustomJavaNodeScriptImpl extends ScalaJavaNodeScript implements Serializable{

	private static final long serialVersionUID = 7437807986180031480L;

	@Override
	public void custom() {
	}

	public void viewDFInsight(Dataset<Row> showDFSet2){
		this.viewDFInsight(showDFSet2, "View Dataset");
	}

}
