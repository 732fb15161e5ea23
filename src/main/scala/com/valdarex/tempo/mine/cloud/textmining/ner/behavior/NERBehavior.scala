/*
 * Runs named-entity recognition on the data set from the "exa" in port, registers the result
 * column as a TEXT attribute in its metadata, and passes that same data set out on "exa".
 */
package com.valdarex.tempo.mine.cloud.textmining.ner.behavior

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.operator._
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import org.apache.spark.ml.tempo.algorithm.textmining.ner.NER
import org.apache.spark.sql.DataFrame

class NERBehavior extends TextMiningBehavior {

override def execute(execution: Execution): Unit = {
val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
val df = mDset.getData.asInstanceOf[DataFrame]
/**
 * The result column name comes from verifyCol and is reused for the metadata attribute.
 */
val nerCol = MineBaseUtil.verifyCol("NER", df)
val ner = new NER()
.setNerCol(nerCol)
.setTextCol(getString("nerTextColDesc"))
.setNerType(getList("nerTypeArr").toArray.map(x => x.toString))
.transform(df)

mDset.getMeta.addAttribute(new Attribute(nerCol, nerCol, "TEXT","regular",2))
// The in-port data set object itself is updated, not a copy.
mDset.setData(ner)
setOutPortValue("exa",mDset)

}

}
