package org.apache.spark.ml.tempo.algorithm.timeseries.lstm

import breeze.linalg.{DenseMatrix, DenseVector}
import org.apache.spark.ml.param.shared.{HasMaxIter, HasPredictionCol, HasRegParam, HasSeed}
import org.apache.spark.ml.param.{DoubleParam, IntArrayParam, IntParam, Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.algorithm.timeseries.{TsEstimator, TsModel, TsParams, TsPersist, TsStats}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.sql.Dataset

import scala.util.Random

trait LstmParams extends TsParams with HasPredictionCol with HasSeed with HasMaxIter with HasRegParam {
  final val weightInit = new Param[String](this, "weightInit", "XAVIER, XAVIER_UNIFORM, UNIFORM, NORMAL, RELU or ZERO")
  final val nEPochs = new IntParam(this, "nEPochs", "passes over the series")
  final val learningRate = new DoubleParam(this, "learningRate", "learning rate")
  final val optimizationAlgo = new Param[String](this, "optimizationAlgo", "ADAM, or plain stochastic gradient descent")
  final val batchSize = new IntParam(this, "batchSize", "time steps per update (truncated back-propagation length)")
  final val numsHiddenLayer = new IntParam(this, "numsHiddenLayer", "number of stacked LSTM layers")
  final val numsHiddenNeuro = new IntArrayParam(this, "numsHiddenNeuro", "units of each LSTM layer")
  final val typesActive = new StringArrayParam(this, "typesActive", "activation of each layer: TANH, SIGMOID, RELU or IDENTITY")
  final val input_dimension = new IntParam(this, "input_dimension", "values per time step")
  setDefault(weightInit -> "XAVIER", nEPochs -> 100, learningRate -> 0.01, optimizationAlgo -> "ADAM", batchSize -> 32,
    numsHiddenLayer -> 1, numsHiddenNeuro -> Array(10), typesActive -> Array("TANH"), input_dimension -> 1,
    seed -> 1L, maxIter -> 1, regParam -> 0.0)

  def setWeightInit(value: String): this.type = set(weightInit, value)
  def setNEPochs(value: Int): this.type = set(nEPochs, value)
  def setLearningRate(value: Double): this.type = set(learningRate, value)
  def setOptimizationAlgo(value: String): this.type = set(optimizationAlgo, value)
  def setBatchSize(value: Int): this.type = set(batchSize, value)
  def setSeed(value: Long): this.type = set(seed, value)
  def setNumsHiddenLayer(value: Int): this.type = set(numsHiddenLayer, value)
  def setNumsHiddenNeuro(value: Array[Int]): this.type = set(numsHiddenNeuro, value)
  def setTypesActive(value: Array[String]): this.type = set(typesActive, value)
  def setforecastLag(value: Int): this.type = setForecastLag(value)
  def setPredictionCol(value: String): this.type = set(predictionCol, value)
  def setInput_dimension(value: Int): this.type = set(input_dimension, value)
  def setRegParam(value: Double): this.type = set(regParam, value)
  def setMaxIter(value: Int): this.type = set(maxIter, value)

  override def predictionName: String = $(predictionCol)
}

/**
  * LSTM forecaster: stacked LSTM layers read the standardised series one point a step and a
  * linear output predicts the next point. Trained by back-propagation through time on consecutive
  * pieces of `batchSize` steps (the state carried from piece to piece), `maxIter` updates a piece,
  * for `nEPochs` passes, with Adam or plain gradient descent, L2 penalty `regParam`, gradient norm
  * clipped at 5. Forecasts feed each prediction back as the next input.
  */
class MeritLSTMTimeSeries(override val uid: String) extends TsEstimator[MeritLSTMTimeSeriesModel] with LstmParams {

  def this() = this(Identifiable.randomUID("MeritLSTMTimeSeries"))

  override def fit(ds: Dataset[_]): MeritLSTMTimeSeriesModel = {
    val x = seriesOf(ds)
    val mean = TsStats.mean(x)
    val sd = math.sqrt(TsStats.variance(x)) match { case 0.0 => 1.0; case v => v }
    val z = x.map(v => (v - mean) / sd)
    val rnd = new Random($(seed))
    val layers = (0 until math.max(1, $(numsHiddenLayer))).map { l =>
      val units = $(numsHiddenNeuro).lift(l).orElse($(numsHiddenNeuro).lastOption).getOrElse(10)
      val in = if (l == 0) 1 else $(numsHiddenNeuro).lift(l - 1).orElse($(numsHiddenNeuro).lastOption).getOrElse(10)
      val w = Lstm.init($(weightInit), 4 * units, in + units, rnd)
      val b = DenseVector.zeros[Double](4 * units)
      b(units until 2 * units) := 1.0
      new Lstm.Layer(w, b, $(typesActive).lift(l).orElse($(typesActive).lastOption).getOrElse("TANH"))
    }.toArray
    val top = layers.last.units
    val net = new Lstm.Net(layers, DenseVector(Lstm.init($(weightInit), 1, top, rnd).data), DenseVector.zeros[Double](1))
    net.train(z, $(nEPochs), math.max(1, $(batchSize)), math.max(1, $(maxIter)), $(learningRate),
      $(optimizationAlgo) != null && $(optimizationAlgo).toUpperCase.contains("ADAM"), $(regParam))
    val state = net.state(mean, sd, 0.0)
    val mse = TsStats.mse(x, Lstm.predict(state, x, 0), 1)
    copyValues(new MeritLSTMTimeSeriesModel(uid, state.copy(mse = TsPersist.finite(mse))).setParent(this))
  }

  override def copy(extra: ParamMap): MeritLSTMTimeSeries = defaultCopy(extra)
}

case class LayerState(rows: Int, cols: Int, w: Array[Double], b: Array[Double], activation: String)

case class LstmState(layers: Seq[LayerState], outW: Array[Double], outB: Double, mean: Double, sd: Double, mse: Double)

class MeritLSTMTimeSeriesModel(override val uid: String, val state: LstmState)
  extends TsModel[MeritLSTMTimeSeriesModel] with LstmParams {

  override def mse: Double = state.mse

  override def predict(x: Array[Double], h: Int): Array[Double] = Lstm.predict(state, x, h)

  override def copy(extra: ParamMap): MeritLSTMTimeSeriesModel =
    copyValues(new MeritLSTMTimeSeriesModel(uid, state), extra).setParent(parent)

  override def write: MLWriter = TsPersist.writer(this, state)
}

object MeritLSTMTimeSeriesModel extends MLReadable[MeritLSTMTimeSeriesModel] {
  override def read: MLReader[MeritLSTMTimeSeriesModel] = TsPersist.reader[MeritLSTMTimeSeriesModel, LstmState](
    classOf[MeritLSTMTimeSeriesModel], (uid, s) => new MeritLSTMTimeSeriesModel(uid, s))
}

/** A small LSTM in breeze. */
object Lstm {

  type V = DenseVector[Double]

  def init(kind: String, rows: Int, cols: Int, rnd: Random): DenseMatrix[Double] = {
    val fanIn = cols.toDouble
    val fanOut = rows.toDouble
    val draw: () => Double = (if (kind == null) "XAVIER" else kind.toUpperCase) match {
      case "ZERO" => () => 0.0
      case "UNIFORM" => () => (rnd.nextDouble() * 2 - 1) / math.sqrt(fanIn)
      case "XAVIER_UNIFORM" => () => (rnd.nextDouble() * 2 - 1) * math.sqrt(6 / (fanIn + fanOut))
      case "NORMAL" => () => rnd.nextGaussian() / math.sqrt(fanIn)
      case "RELU" => () => rnd.nextGaussian() * math.sqrt(2 / fanIn)
      case _ => () => rnd.nextGaussian() * math.sqrt(2 / (fanIn + fanOut))
    }
    DenseMatrix.fill(rows, cols)(draw())
  }

  private def kind(name: String): String = (if (name == null) "" else name.toUpperCase) match {
    case n if n.contains("SIGMOID") => "sigmoid"
    case n if n.contains("RELU") => "relu"
    case "IDENTITY" | "LINEAR" => "identity"
    case _ => "tanh"
  }

  def activate(name: String, v: Double): Double = kind(name) match {
    case "sigmoid" => 1 / (1 + math.exp(-v))
    case "relu" => math.max(0, v)
    case "identity" => v
    case _ => math.tanh(v)
  }

  /** Derivative, from the activation's output. */
  def derivative(name: String, y: Double): Double = kind(name) match {
    case "sigmoid" => y * (1 - y)
    case "relu" => if (y > 0) 1.0 else 0.0
    case "identity" => 1.0
    case _ => 1 - y * y
  }

  private def sigmoid(v: V): V = v.map(a => 1 / (1 + math.exp(-a)))

  private def oneMinus(v: V): V = v.map(a => 1 - a)

  class Layer(val w: DenseMatrix[Double], val b: V, val activation: String) {
    val units: Int = w.rows / 4
    val inputs: Int = w.cols - units
  }

  case class Step(xh: V, i: V, f: V, o: V, g: V, cPrev: V, c: V, a: V)

  class Net(val layers: Array[Layer], val outW: V, val outB: V) {

    def zeroState: Array[(V, V)] = layers.map(l => (DenseVector.zeros[Double](l.units), DenseVector.zeros[Double](l.units)))

    /** Outputs of the inputs `xs` from `state`, with each layer's steps and the state after. */
    def forward(xs: Seq[Double], state: Array[(V, V)]): (Seq[Double], Array[Seq[Step]], Array[Seq[V]], Array[(V, V)]) = {
      var inputs: Seq[V] = xs.map(v => DenseVector(v))
      val steps = new Array[Seq[Step]](layers.length)
      val hs = new Array[Seq[V]](layers.length)
      val after = new Array[(V, V)](layers.length)
      for ((l, li) <- layers.zipWithIndex) {
        var (h, c) = state(li)
        val ss = inputs.map { x =>
          val xh = DenseVector.vertcat(x, h)
          val zz = l.w * xh + l.b
          val u = l.units
          val i = sigmoid(zz(0 until u))
          val f = sigmoid(zz(u until 2 * u))
          val o = sigmoid(zz(2 * u until 3 * u))
          val g = zz(3 * u until 4 * u).map(activate(l.activation, _))
          val cNew = f *:* c + i *:* g
          val a = cNew.map(activate(l.activation, _))
          val step = Step(xh, i, f, o, g, c, cNew, a)
          c = cNew
          h = o *:* a
          step
        }
        steps(li) = ss
        hs(li) = ss.map(s => s.o *:* s.a)
        after(li) = (h, c)
        inputs = hs(li)
      }
      val out = hs.last.map(h => (outW dot h) + outB(0))
      (out, steps, hs, after)
    }

    def parameters: Seq[Array[Double]] = layers.flatMap(l => Seq(l.w.data, l.b.data)) ++ Seq(outW.data, outB.data)

    /** Gradients (in the order of `parameters`) of the mean squared error of `xs` -> `targets`. */
    def gradients(xs: Seq[Double], targets: Seq[Double], state: Array[(V, V)], reg: Double): (Seq[Array[Double]], Array[(V, V)]) = {
      val (out, steps, hs, after) = forward(xs, state)
      val len = xs.length.toDouble
      val dy = out.zip(targets).map { case (y, t) => (y - t) / len }
      val dOutW = DenseVector.zeros[Double](outW.length)
      hs.last.zip(dy).foreach { case (h, d) => dOutW += h * d }
      val dOutB = DenseVector(dy.sum)
      var dUpper: Seq[V] = dy.map(d => outW * d)
      val grads = new Array[Seq[Array[Double]]](layers.length)
      for (li <- layers.indices.reverse) {
        val l = layers(li)
        val u = l.units
        val dW = DenseMatrix.zeros[Double](l.w.rows, l.w.cols)
        val db = DenseVector.zeros[Double](l.b.length)
        var dhNext = DenseVector.zeros[Double](u)
        var dcNext = DenseVector.zeros[Double](u)
        val dx = new Array[V](steps(li).length)
        for (t <- steps(li).indices.reverse) {
          val s = steps(li)(t)
          val dh = dUpper(t) + dhNext
          val dO = dh *:* s.a
          val dc = dh *:* s.o *:* s.a.map(derivative(l.activation, _)) + dcNext
          val dz = DenseVector.vertcat(
            (dc *:* s.g) *:* s.i *:* oneMinus(s.i),
            (dc *:* s.cPrev) *:* s.f *:* oneMinus(s.f),
            dO *:* s.o *:* oneMinus(s.o),
            (dc *:* s.i) *:* s.g.map(derivative(l.activation, _)))
          dW += dz * s.xh.t
          db += dz
          val dxh = l.w.t * dz
          dx(t) = dxh(0 until l.inputs).copy
          dhNext = dxh(l.inputs until l.inputs + u).copy
          dcNext = dc *:* s.f
        }
        if (reg > 0) dW += l.w * reg
        grads(li) = Seq(dW.data, db.data)
        dUpper = dx.toSeq
      }
      if (reg > 0) dOutW += outW * reg
      (grads.toSeq.flatten ++ Seq(dOutW.data, dOutB.data), after)
    }

    def train(z: Array[Double], epochs: Int, chunk: Int, iterations: Int, rate: Double, adam: Boolean, reg: Double): Unit = {
      val params = parameters
      val m = params.map(p => new Array[Double](p.length))
      val v = params.map(p => new Array[Double](p.length))
      var step = 0
      for (_ <- 0 until epochs) {
        var state = zeroState
        for (start <- 0 until z.length - 1 by chunk) {
          val end = math.min(start + chunk, z.length - 1)
          val xs = z.slice(start, end).toSeq
          val ts = z.slice(start + 1, end + 1).toSeq
          var next = state
          for (_ <- 0 until iterations) {
            val (g, after) = gradients(xs, ts, state, reg)
            next = after
            val norm = math.sqrt(g.map(_.map(a => a * a).sum).sum)
            val scale = if (norm > 5) 5 / norm else 1.0
            step += 1
            for (k <- params.indices; j <- params(k).indices) {
              val gj = g(k)(j) * scale
              if (adam) {
                m(k)(j) = 0.9 * m(k)(j) + 0.1 * gj
                v(k)(j) = 0.999 * v(k)(j) + 0.001 * gj * gj
                val mh = m(k)(j) / (1 - math.pow(0.9, step))
                val vh = v(k)(j) / (1 - math.pow(0.999, step))
                params(k)(j) -= rate * mh / (math.sqrt(vh) + 1e-8)
              } else params(k)(j) -= rate * gj
            }
          }
          state = next.map { case (h, c) => (h.copy, c.copy) }
        }
      }
    }

    def state(mean: Double, sd: Double, mse: Double): LstmState =
      LstmState(layers.map(l => LayerState(l.w.rows, l.w.cols, l.w.data.clone(), l.b.data.clone(), l.activation)),
        outW.data.clone(), outB(0), mean, sd, mse)
  }

  def net(s: LstmState): Net = new Net(s.layers.map(l => new Layer(new DenseMatrix(l.rows, l.cols, l.w.clone()),
    DenseVector(l.b.clone()), l.activation)).toArray, DenseVector(s.outW.clone()), DenseVector(s.outB))

  /** One-step predictions of x (x itself first) and h forecasts. */
  def predict(s: LstmState, x: Array[Double], h: Int): Array[Double] = {
    val n = net(s)
    val z = x.map(v => (v - s.mean) / s.sd)
    val (out, _, _, after) = n.forward(z.toSeq, n.zeroState)
    var state = after
    var last = out.lastOption.getOrElse(z.head)
    val future = (0 until h).map { k =>
      val value = last
      if (k < h - 1) {
        val (o, _, _, a) = n.forward(Seq(value), state)
        state = a
        last = o.head
      }
      value
    }
    (x.head +: out.dropRight(1).map(v => v * s.sd + s.mean)).toArray.take(x.length) ++ future.map(v => v * s.sd + s.mean)
  }
}
