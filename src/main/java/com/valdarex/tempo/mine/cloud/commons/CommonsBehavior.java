/*
 * Template for operators working on the "exa" port: execute takes the incoming data set, builds a
 * VectorSupport from its full metadata and converts the data with getDf. It then runs the
 * subclass's doExecute, passes the data through cleanDf and publishes the same data set object on
 * the "exa" output.
 */
package com.valdarex.tempo.mine.cloud.commons;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport;

import org.apache.spark.sql.Dataset;

public abstract class CommonsBehavior extends AutoBehavior {

	private static final long serialVersionUID = 1L;
	protected VectorSupport vectorSupport;
	@Override
	public void execute(Execution execution) throws Exception {
		MineDataSet mDset = (MineDataSet) getInPortValue("exa");
		vectorSupport = new VectorSupport(mDset.getMeta());
		Dataset ds = (Dataset) (mDset.getData());
		ds = vectorSupport.getDf(ds);
		mDset.setData(ds);

		doExecute(execution);
		// Read back from mDset after doExecute, so a dataset the subclass stored on it is the one
		// that gets cleaned.
		ds = (Dataset) (mDset.getData());
		ds = vectorSupport.cleanDf(ds);
		mDset.setData(ds);
		setOutPortValue("exa", mDset);

	}

	protected abstract void doExecute(Execution execution);

}
