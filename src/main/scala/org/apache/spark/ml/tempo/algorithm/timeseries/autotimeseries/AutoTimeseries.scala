package org.apache.spark.ml.tempo.algorithm.timeseries.autotimeseries

import org.apache.spark.ml.param._
import org.apache.spark.ml.tempo.algorithm.timeseries.arima.MeritArima
import org.apache.spark.ml.tempo.algorithm.timeseries.esn4s.MeritESN
import org.apache.spark.ml.tempo.algorithm.timeseries.ewma.MeritEwma
import org.apache.spark.ml.tempo.algorithm.timeseries.halfsparsear.HalfSparseAR
import org.apache.spark.ml.tempo.algorithm.timeseries.ma.MeritMa
import org.apache.spark.ml.tempo.algorithm.timeseries.vectorautoreg.{VectorAutoReg, VectorAutoRegModel}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TimeAxis, TsModel, TsParams}
import org.apache.spark.ml.{Estimator, Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.mutable

/**
  * Automatic time series: fits every listed algorithm (ma, ewma, sarima, halfsparsear,
  * vectorautoreg, esn) with each of its parameter sets, keeps per algorithm the set of least
  * one-step mean squared error, and names the best algorithm over all.
  *
  * Parameter sets: "default" one set of defaults; "list" (names, values of each name) all
  * combinations; "grid" (names, _, min, max, step, scale) all combinations of min, min + step ...
  * up to max, each value v taken as v, v^2 or 10^v for scale 0 (linear), 1 (square), 2 (log).
  * Names are the algorithm's parameters (ewma also alpha, beta, gamma).
  */
class AutoTimeseries {

  type ParamSet = (Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[Int])

  def autoClusteringProcess(df: Dataset[Row], feature: String, algIdList: List[Int], algNameList: List[String],
                            paramMethodList: List[String], isGetImportance: Boolean, autoParamSet: List[ParamSet],
                            seqParam: mutable.Map[String, String])
  : (Array[(String, mutable.Map[String, String], PipelineModel, DataFrame, Double, Int)], Int) = {
    val results = algNameList.indices.map { i =>
      val name = AutoTimeseries.canonical(algNameList(i))
      val sets = AutoTimeseries.candidates(paramMethodList.lift(i).orNull, autoParamSet.lift(i).orNull)
      val fits = sets.map { set =>
        val model = new Pipeline().setStages(Array[PipelineStage](AutoTimeseries.estimator(name, feature, set, seqParam))).fit(df)
        (set, model, AutoTimeseries.mse(model))
      }
      val (set, model, mse) = fits.minBy(_._3)
      (s"${name}_$i", mutable.Map(set.toSeq: _*), model, model.transform(df), mse, algIdList.lift(i).getOrElse(i))
    }.toArray
    (results, results.indices.minBy(results(_)._5))
  }
}

object AutoTimeseries {

  private val ALIASES = Map("arima" -> "sarima", "var" -> "vectorautoreg")

  def canonical(name: String): String = { val n = name.trim.toLowerCase; ALIASES.getOrElse(n, n) }

  def candidates(method: String, set: (Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[Int]))
  : Seq[Map[String, String]] = {
    val values: Seq[(String, Seq[String])] = method match {
      case "grid" if set != null => set._1.indices.map { j =>
        val (min, max, step) = (set._3(j), set._4(j), set._5(j))
        val points = if (step <= 0) Seq(min) else Iterator.iterate(min)(_ + step).takeWhile(_ <= max + 1e-9).toSeq
        set._1(j) -> points.map { v =>
          val scaled = set._6.lift(j).getOrElse(0) match { case 1 => v * v; case 2 => math.pow(10, v); case _ => v }
          if (scaled == math.rint(scaled) && math.abs(scaled) < 1e15) scaled.toLong.toString else scaled.toString
        }
      }
      case "list" if set != null => set._1.indices.map(j => set._1(j) -> set._2(j).toSeq.map(_.trim))
      case _ => Nil
    }
    values.foldLeft(Seq(Map.empty[String, String])) { case (acc, (k, vs)) => for (m <- acc; v <- vs) yield m + (k -> v) }
  }

  private def number(seqParam: mutable.Map[String, String], key: String, default: Int): Int =
    seqParam.get(key).filter(v => v != null && v.trim.nonEmpty && v != "null").map(_.trim.toInt).getOrElse(default)

  /** The estimator of an algorithm with a parameter set and the time axis of `seqParam`. */
  def estimator(name: String, feature: String, set: Map[String, String], seqParam: mutable.Map[String, String]): Estimator[_] = {
    val seqType = TimeAxis.seqTypeOf(seqParam.get("seqType").orNull)
    val seqDate = seqParam.get("seqDate").filter(v => v != null && v != "null").getOrElse("1")
    val seqStep = number(seqParam, "seqStep", 1)
    val lag = number(seqParam, "forecastLag", 3)
    val has = (k: String) => set.keys.exists(_.equalsIgnoreCase(k))
    val (base, rest) = name match {
      case "ma" => (new MeritMa().setN(3), set)
      case "ewma" =>
        val factors = Seq("alpha", "beta", "gamma")
        val given = factors.map(f => set.find(_._1.equalsIgnoreCase(f)).map(_._2.toDouble).getOrElse(0.5))
        (new MeritEwma().setIsauto(!factors.exists(has)).setParamS(given.toArray), set.filterKeys(k => !factors.exists(_.equalsIgnoreCase(k))))
      case "sarima" => (new MeritArima().setAutofit(!Seq("p", "d", "q").exists(has)), set)
      case "halfsparsear" => (new HalfSparseAR(), set)
      case "esn" => (new MeritESN(), set)
      case "vectorautoreg" =>
        return apply(new VectorAutoReg().setEndoVars(Array(feature)).setMaxLag(2).setPredictStep(lag)
          .setSeqType(seqType.toString).setSeqDate(seqDate).setSeqStep(seqStep), set)
      case _ => throw TimeAxis.paramError("algNameList")
    }
    val ts = base.asInstanceOf[Estimator[_] with TsParams]
    ts.setFeaturesCol(feature).setSeqType(seqType).setSeqDate(seqDate).setSeqStep(seqStep).setForecastLag(lag)
    apply(ts, rest.toMap)
  }

  /** `est` with the parameters named in `set` (case ignored), parsed from text. */
  def apply(est: Estimator[_], set: Map[String, String]): Estimator[_] = {
    val extra = ParamMap()
    set.foreach { case (k, v) =>
      val param = est.params.find(_.name.equalsIgnoreCase(k)).getOrElse(throw TimeAxis.paramError(k))
      val value: Any = param match {
        case _: IntParam => v.trim.toDouble.toInt
        case _: LongParam => v.trim.toDouble.toLong
        case _: DoubleParam => v.trim.toDouble
        case _: BooleanParam => v.trim.toBoolean
        case _: DoubleArrayParam => v.split(",").map(_.trim.toDouble)
        case _: IntArrayParam => v.split(",").map(_.trim.toDouble.toInt)
        case _: StringArrayParam => v.split(",").map(_.trim)
        case _ => v.trim
      }
      extra.put(param.asInstanceOf[Param[Any]], value)
    }
    est.copy(extra).asInstanceOf[Estimator[_]]
  }

  /** The one-step mean squared error of a fitted one-stage pipeline. */
  def mse(model: PipelineModel): Double = model.stages(0) match {
    case m: TsModel[_] => m.mse
    case m: VectorAutoRegModel => m.mse
  }
}
