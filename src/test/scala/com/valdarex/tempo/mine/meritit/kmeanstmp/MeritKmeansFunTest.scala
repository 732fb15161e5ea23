package com.valdarex.tempo.mine.meritit.kmeanstmp

import com.valdarex.tempo.TestSpark
import org.junit.Assert._
import org.junit.Test

class MeritKmeansFunTest {

  @Test
  def separatesTwoGroupsOneLabelPerRowInOrder(): Unit = {
    val spark = TestSpark.session
    import spark.implicits._
    val data = Seq(("1.0", "1.1"), ("0.9", "1.0"), ("9.0", "9.2"), ("9.1", "8.9")).toDF("a", "b")
    val res = MeritKmeansFun.getResult(2, 20, data)
    assertEquals(Seq("predict"), res.columns.toSeq)
    val labels = res.collect().map(_.getDouble(0))
    assertEquals(4, labels.length)
    assertEquals(labels(0), labels(1), 0.0)
    assertEquals(labels(2), labels(3), 0.0)
    assertNotEquals(labels(0), labels(2), 0.0)
  }

  @Test(expected = classOf[Exception])
  def rejectsNonNumericCells(): Unit = {
    val spark = TestSpark.session
    import spark.implicits._
    MeritKmeansFun.getResult(2, 5, Seq("x", "1").toDF("a")).collect()
  }
}
