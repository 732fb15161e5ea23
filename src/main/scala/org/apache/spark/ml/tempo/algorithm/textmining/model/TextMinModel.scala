package org.apache.spark.ml.tempo.algorithm.textmining.model

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.util.MLWritable

/** A fitted text mining model (LDA topics, vector-space model ...): models of this kind can be merged. */
trait TextMinModel extends Transformer with MLWritable
