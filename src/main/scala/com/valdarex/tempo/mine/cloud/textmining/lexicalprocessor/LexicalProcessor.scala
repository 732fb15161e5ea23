package com.valdarex.tempo.mine.cloud.textmining.lexicalprocessor

class LexicalProcessor() extends Serializable {
  var posTagFilter=Array("n", "v", "a", "ad", "an", "vn")
  // keeps the words of space-separated "word/tag" tokens whose tag is in posTagFilter
  def getWords(str:String):Array[String]={
    // Null yields Array(" "), which bypasses the length filter below.
    if (str==null) return Array(" ")
    var wibArr=Array[String]()
    str.split(" ").map{x=>
      val tmpArr=x.split("/")
      if (tmpArr.length==2 && posTagFilter.contains(tmpArr(1)))  wibArr=wibArr:+tmpArr(0)
    }
    wibArr.filter(_.length>1)
  }

  // tf
  def  getTf(tmp:Array[String]):Map[String, Double]={
    // Raw counts, not normalized: Array("ab","cd","ab") gives ab -> 2.0, cd -> 1.0.
    tmp.zipWithIndex.groupBy(f=>f._1).map(x=>(x._1,x._2.length.toDouble))
  }
}
