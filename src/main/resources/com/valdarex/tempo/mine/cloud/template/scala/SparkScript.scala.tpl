import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import com.valdarex.tempo.mine.cloud.script.lang.scala.im.AbstractScalaScript
import com.valdarex.tempo.mine.operator.datameta.Model
// Scala node: custom() reads the in ports (getInPortDataset, getInPortModel, getInPortValue) and sets the out ports (setOutPortValue)
class SparkScriptUuid#ID extends AbstractScalaScript {
  def custom(): Unit = {
#source
  }
}
