/*
 * Base for regression operators. execute narrows the metadata to label and prediction columns,
 * builds a VectorSupport from that view, converts the "exa" data with getDf, runs the subclass's
 * doExecute, then applies cleanDf and republishes the data set. getFeature and getLabel reuse the
 * same narrowing, so subclasses read feature names and the target column from one filtered view.
 */
package com.valdarex.tempo.mine.cloud.regression.behavior;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.datameta.Attribute;
import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/*
 *
 * functional: RegressionBehavior.java
 */
public abstract class RegressionBehavior extends AutoBehavior {
	private static final long serialVersionUID = 15648953687500L;
	protected VectorSupport vectorSupport;

	@Override
	public void execute(Execution execution) throws Exception {
		MineDataSet mDset = (MineDataSet) getInPortValue("exa");
		// Rebuilt on every run; when the source metadata is null or has no attributes,
		// VectorSupport receives null.
		vectorSupport = new VectorSupport(getUsedColsMeta(mDset.getMeta()));
		Dataset ds = (Dataset) (mDset.getData());
		ds = vectorSupport.getDf(ds);
		mDset.setData(ds);

		doExecute(execution);
		// Read back after doExecute, so a dataset the subclass stored on mDset is the one cleaned.
		ds = (Dataset) (mDset.getData());
		ds = vectorSupport.cleanDf(ds);
		mDset.setData(ds);
		setOutPortValue("exa", mDset);

	}
	/**
	 * 只获取使用到的列（role为prediction或label）。
	 *
	 * @param sourceMeta
	 *            数据集元数据, key=name, value=Attribute
	 */
	public Meta getUsedColsMeta(Meta sourceMeta) {
		// Example: attributes a (label), b (prediction) and c (any other role) yield a new Meta
		// holding a and b. The source Meta is not modified, but the Attribute objects are shared.
		// Each attribute needs a non-null role.
		if (sourceMeta != null && sourceMeta.getAttributes().size() > 0) {
			Meta meta = new Meta();
			Map<String, Attribute> sourceAttrs = sourceMeta.getAttributes();
			Map<String, Attribute> attrs = new HashMap<String, Attribute>();
			meta.setAttributes(attrs);
			Set<String> keySet = sourceAttrs.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				Attribute attr = sourceAttrs.get(name);
				if (attr.getRole().equals("prediction") || attr.getRole().equals("label")) {
					attrs.put(name, attr);
				}
			}
			return meta;
		}
		return null;
	}			

	protected List<String> getFeature(MineDataSet mDset) {
		// Requires metadata with at least one attribute, because getUsedColsMeta returns null
		// otherwise. Walks the dataset's columns in order, so feature order follows column order.
		Map<String, Attribute> metas = this.getUsedColsMeta(mDset.getMeta()).getAttributes();
		List<String> features = new ArrayList<String>();
		Dataset<Row> df = mDset.getData();
		Set<String> keySet = metas.keySet();
		String[] fields = df.columns();
		for (String key : fields) {
			if (keySet.contains(key)) {
				Attribute attr = metas.get(key);
				if (attr.getRole().equals("prediction")) {
					// A TEMPO_VECTOR column contributes the names of its inner attributes, in that
					// inner map's order, instead of its own name.
					if ("TEMPO_VECTOR".equals(attr.getType())) {
						Meta meta = attr.getTempoVectorMeta();
						Map<String, Attribute> vectorAttrs = meta.getAttributes();
						Set<String> vector = vectorAttrs.keySet();
						Iterator<String> iterator = vector.iterator();
						while (iterator.hasNext()) {
							String vectorkey = iterator.next();
							Attribute vectorAttr = vectorAttrs.get(vectorkey);
							features.add(vectorAttr.getName());
						}
					} else {
						features.add(attr.getName());
					}
				}
			}
		}
		return features;
	}

	protected String getLabel(MineDataSet mDset) {
		// Has the same non-empty metadata precondition as getFeature.
		Map<String, Attribute> metas = this.getUsedColsMeta(mDset.getMeta()).getAttributes();
		Set<String> keySet = metas.keySet();
		Iterator<String> iterator = keySet.iterator();
		String label = null;
		while (iterator.hasNext()) {
			String key = iterator.next();
			Attribute attr = metas.get(key);
			// Takes the first non-vector label met in map order, so with several labels the choice
			// is not fixed; returns null when none qualifies.
			if (attr.getRole().equals("label")) {
				if (!attr.getType().equals("TEMPO_VECTOR")) {
					label = attr.getName();
					break;
				}
			}
		}
		return label;
	}

	abstract protected void doExecute(Execution execution) throws Exception;

}
