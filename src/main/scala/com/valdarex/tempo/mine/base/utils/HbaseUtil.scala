/*
 * Writes Spark DataFrame rows into HBase and manages HBase tables. dataFrameToHbase may drop the
 * table, creates it if it is missing, closes that Admin, then hands off to dataFrameToHabase.
 * dataFrameToHabase pulls the rows to the driver one partition at a time and writes each row
 * through a BufferedMutator via putToHbase. putToHbase builds one Put per row, and getBytes turns
 * each value into bytes. Each Admin helper opens a new connection, and closeAdmin must be called
 * to close both the Admin and its connection.
 */
package com.valdarex.tempo.mine.base.utils

import java.sql.Timestamp

import com.valdarex.tempo.base.util.KerberosUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase._
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hive.hbase.TempoKerberosLoginUtil
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}

/**
  * hbase操作类
  */
object HbaseUtil {
  /**
    * 将dataFrame数据插入hbase表中(不指定rowkey生成规则，使用dataFrame的指定列的值作为rowkey(主键id))，若表不存在自动建表
    *
    * @param df               数据集
    * @param tableName        表名
    * @param columnFamilyName 列族名称
    * @param keyColumn        指定主键列(rowkey)
    * @param overWrite        插入数据是否覆盖原数据集
    * @param saveAsString     是否都转成string保存至Hbase
    */
  def dataFrameToHbase(df: DataFrame, tableName: String, columnFamilyName: String, keyColumn: String, overWrite: Boolean, saveAsString: Boolean): Unit = {
    // With overWrite the table is dropped first, so the existence check below always recreates it
    // with only the given column family.
    val admin: Admin = createHbaseAdmin()
    if (overWrite) {
      System.err.println("dataFrameToHbase => drop table:" + tableName)
      dropHbaseTable(admin, tableName)
    }
    if (!admin.tableExists(TableName.valueOf(tableName))) {
      createTable(admin, tableName, columnFamilyName)
    }
    // The Admin and its connection are closed before writing, because dataFrameToHabase opens its
    // own connection.
    closeAdmin(admin)
    dataFrameToHabase(df, tableName, columnFamilyName, keyColumn, saveAsString)
  }

  /**
    * 将dataFrame数据插入hbase表中(不指定rowkey生成规则，使用dataFrame的指定列的值作为rowkey(主键id))
    *
    * @param df           数据集
    * @param hbaseTable   表名
    * @param columnFamily 列族名
    * @param keyColumn    指定列(rowkey)
    * @param saveAsString 是否都转成string保存至Hbase
    * @param isServer     是否服务以集群使用
    */
  def dataFrameToHabase(df: DataFrame, hbaseTable: String, columnFamily: String, keyColumn: String, saveAsString: Boolean, isServer: Boolean = false) {
    // fieldIndex throws if keyColumn is not in the schema, so a bad key fails before any
    // connection is opened.
    val keyFiledIndex = df.schema.fieldIndex(keyColumn)
    System.err.println(df.schema.mkString(","))
    System.err.println("dataFrameToHabase->keyColumn=" + keyColumn)
    System.err.println("dataFrameToHabase->keyFiledIndex=" + keyFiledIndex)
    System.err.println("dataFrameToHabase->saveAsString=" + saveAsString)
    val config = HBaseConfiguration.create()
    val connection = ConnectionFactory.createConnection(config)
    val table = connection.getBufferedMutator(TableName.valueOf(hbaseTable))
    try {
    val dflen = df.count()
    // Aims for about 100,000 rows per partition by rounding the count up. For example, 250,000
    // rows gives 2, then 3 for the remainder. An empty frame gives 0.
    var part = dflen / 100000
    if (dflen % 100000 > 0) {
      part = part + 1
    }
    // The max keeps repartition above zero on an empty frame; the write loop below then runs zero
    // times.
    val tDf = df.repartition(math.max(part.toInt, 1))
    val rdd = tDf.rdd.toJavaRDD()
    // Puts are buffered on the client and are only sent by flush or when the buffer fills.
    for (partition <- Range(0, part.toInt)) {
      // Only one partition at a time is held on the driver, and every put is sent from the driver
      // rather than from executors.
      val data = rdd.collectPartitions(Array(partition))
      var counter = 0
      for (i <- 0 until data(0).size()) {
        var row = data(0).get(i)
        putToHbase(table, columnFamily, row, keyFiledIndex, saveAsString)
        counter += 1
        // A flush happens after 10,001 buffered puts. The counter resets for each partition, so
        // leftovers carry over until the next flush.
        if (counter > 10000) {
          table.flush()
          println(s"task has committed once with $counter row!")
          counter = 0
        }
      }
    }
    // The final flush sends what is still buffered before close.
    table.flush()
    } finally {
      table.close()
      connection.close()
    }
  }


  /**
    * 创建habse admin
    *
    * @param isServer 是否服务以集群使用
    */
  def createHbaseAdmin(isServer: Boolean = false): Admin = {
    val config = HBaseConfiguration.create()
    // isServer picks the keytab login; otherwise the login uses the fresh HBase configuration.
    // Either way a new connection is opened, which only closeAdmin closes.
    if (isServer) {
      TempoKerberosLoginUtil.loginHbaseWithKeyTabFile()
    } else {
      KerberosUtil.loginHbase(config)
    }
    ConnectionFactory.createConnection(config).getAdmin
  }

  /**
    * 关闭admin及其连接
    */
  def closeAdmin(admin: Admin): Unit = {
    admin.close()
    // The connection is reached through the Admin, so it is closed after the Admin.
    admin.getConnection.close()
  }

  /**
    * 遍历一个dataFrame分区里的每一行插入hbase
    */
  def iterRow(table: BufferedMutator, columnFamily: String, x: Iterator[Row], keyFiledIndex: Int, saveAsString: Boolean): Unit = {
    // Flushes after every 1,000 rows but not at the end, so the last rows wait for the caller's
    // flush or close of the mutator.
    var i = 0
    while (x.hasNext) {
      var row = x.next()
      putToHbase(table, columnFamily, row, keyFiledIndex, saveAsString)
      i += 1
      if (i % 1000 == 0) {
        table.flush()
      }
    }
  }

  /**
    * 插入数据至hbase
    */
  def putToHbase(table: BufferedMutator, columnFamily: String, rowValue: Row, keyFiledIndex: Int, saveAsString: Boolean): Unit = {
    // The row key is the key field's value, encoded by the same getBytes rules as the other cells.
    val filedKey = rowValue.schema.fields(keyFiledIndex)
    val put = new Put(getBytes(filedKey, rowValue, saveAsString))
    for (x <- rowValue.schema.fields) {
      // StructField equality skips the key column. Every other column goes into the single family,
      // with its name as the qualifier, encoded in the platform default charset.
      if (filedKey != x) {
        val dataBytes: Array[Byte] = getBytes(x, rowValue, saveAsString)
        val columnName = x.name
        put.addColumn(columnFamily.getBytes, columnName.getBytes, dataBytes)
      }
    }
    table.mutate(put)
  }

  /**
    * 根据不同类型获取其byte数组
    */
  def getBytes(filedKey: StructField, rowValue: Row, transToString: Boolean): Array[Byte] = {
    // The value is looked up by field name. A null of any type becomes the single byte 0, so it is
    // never rejected.
    var bytesValue: Array[Byte] = null
    var rIndex = rowValue.fieldIndex(filedKey.name)
    var rValue = rowValue.get(rIndex)
    if (rValue == null) {
      bytesValue = Array[Byte](0)
    } else {
      filedKey.dataType match {
        // Strings are stored as raw bytes whether or not transToString is set.
        case StringType => bytesValue = rValue.asInstanceOf[String].getBytes()
        case DoubleType =>
          val valueKey = rValue.asInstanceOf[Double]
          // With transToString, 3.5 is stored as the text "3.5"; otherwise it is stored as the
          // 8-byte binary form from Bytes.
          if (transToString) bytesValue = Bytes.toBytes(valueKey.toString) else bytesValue = Bytes.toBytes(valueKey)
        case FloatType =>
          val valueKey = rValue.asInstanceOf[Float]
          if (transToString) bytesValue = Bytes.toBytes(valueKey.toString) else bytesValue = Bytes.toBytes(valueKey)
        case TimestampType =>
          val valueKey = rValue.asInstanceOf[Timestamp]
          // A timestamp is stored either as its text or as its epoch milliseconds in long form.
          if (transToString) bytesValue = Bytes.toBytes(valueKey.toString) else bytesValue = Bytes.toBytes(valueKey.getTime)
        case IntegerType =>
          val valueKey = rValue.asInstanceOf[Integer]
          if (transToString) bytesValue = Bytes.toBytes(valueKey.toString) else bytesValue = Bytes.toBytes(valueKey)
        case LongType =>
          val valueKey = rValue.asInstanceOf[Long]
          if (transToString) bytesValue = Bytes.toBytes(valueKey.toString) else bytesValue = Bytes.toBytes(valueKey)
        // The empty pattern matches a decimal of any precision and scale.
        case DecimalType() =>
          val valueKey = rValue.asInstanceOf[java.math.BigDecimal]
          if (transToString) bytesValue = Bytes.toBytes(valueKey.toString) else bytesValue = Bytes.toBytes(valueKey)
        case _ => rValue match {
          // A dense vector is stored as comma-joined text, so [1.0, 2.0] becomes "1.0,2.0".
          case v: DenseVector =>
            bytesValue = v.toArray.mkString(",").getBytes()
          case _ =>
            //如果这种方式保存还不行就抛异常
            rValue match {
              case s: String => bytesValue = s.getBytes()
              // Any other type is stored as its toString text, but only when transToString is set;
              // otherwise bytesValue stays null.
              case _ => if (transToString) bytesValue = Bytes.toBytes(rValue.toString)
            }
        }
      }
    }
    // Reached only for a non-null value of an unhandled type when text conversion is off.
    if (bytesValue == null) throw new Exception("not supported type, column name:" + filedKey.name + ",type:" + filedKey.dataType.typeName)
    bytesValue
  }

  /**
    * 根据表名删除hbase表
    *
    * @param tableName 表名
    * @param isServer  是否服务以集群使用
    */
  def dropHbaseTable(tableName: String, isServer: Boolean = false): Unit = {
    // Opens a separate Admin just for this drop and closes it afterwards.
    val admin: Admin = createHbaseAdmin(isServer)
    dropHbaseTable(admin, tableName)
    closeAdmin(admin)
  }

  /**
    * 根据创建的hbaseadmin删除对应hbase表
    */
  def dropHbaseTable(admin: Admin, tableName: String) = {
    System.err.println("dropHbaseTable=>" + tableName)
    System.err.println(admin.getConfiguration.toString)
    // A missing table makes this a no-op. HBase only deletes a disabled table, which is why
    // disable comes first.
    val isExists: Boolean = admin.tableExists(TableName.valueOf(tableName))
    System.err.println("isExists=>" + isExists)
    if (isExists) {
      admin.disableTable(TableName.valueOf(tableName))
      admin.deleteTable(TableName.valueOf(tableName))
    }
  }

  /**
    * 根据表名，创建hbase表
    *
    * @param tableName        hbase表名
    * @param columnFamilyName hbase表列族名
    * @param isServer         是否服务以集群使用
    */
  def createTable(tableName: String, columnFamilyName: String, isServer: Boolean = false): Unit = {
    val admin: Admin = createHbaseAdmin(isServer)
    createTable(admin, tableName, columnFamilyName)
    closeAdmin(admin)
  }

  /**
    * 根据创建的hbaseadmin和表名创建hbase表
    */
  def createTable(admin: Admin, tableName: String, columnFamilyName: String) {
    // An existing table is left as it is, even if it lacks this family. A new table gets one
    // family with default settings.
    if (!admin.tableExists(TableName.valueOf(tableName))) {
      val htd = new HTableDescriptor(TableName.valueOf(tableName))
      val hcd = new HColumnDescriptor(columnFamilyName)
      htd.addFamily(hcd)
      admin.createTable(htd)
    }
  }

  /**
    * 根据表名获取对应hbase表
    *
    * @param tabName 表名
    * @param config  hbase配置信息
    */
  def checkTable(tabName: String, config: Configuration) = {
    // Prints every table name, then scans each region of tabName from its start key to its end key
    // and prints every cell.
    val tn = TableName.valueOf(tabName)
    var regionInfo: HRegionInfo = null
    val connection = ConnectionFactory.createConnection(config)
    val admin = connection.getAdmin
    println("tables is ====:")
    admin.listTableNames().map(tablename => println(tablename.getNameAsString))
    var table = connection.getTable(tn)
    var isTableExist = admin.tableExists(TableName.valueOf(tabName))
    if (isTableExist) {
      val lr = admin.getTableRegions(tn)
      var r: Result = null
      val ir = lr.iterator()
      while (ir.hasNext) {
        regionInfo = ir.next()
        println(new String(regionInfo.getRegionName))
        var scanner: ResultScanner = null
        val startTime = System.currentTimeMillis()
        val startRowkey = regionInfo.getStartKey
        val endRowkey = regionInfo.getEndKey

        val sc = new Scan()
        // The batch size caps each Result at 100 cells, so a wide row can arrive as several
        // Results.
        sc.setBatch(100)
        sc.setStartRow(startRowkey)
        sc.setStopRow(endRowkey)
        try {
          scanner = table.getScanner(sc)
          var iter = scanner.iterator()
          var seq = Seq[Any]()
          while (iter.hasNext) {
            println("行开始====")
            r = iter.next()
            seq :+ new String(r.getRow)
            val iterator = r.listCells().iterator()
            while (iterator.hasNext) {
              // Cells are converted to KeyValue before the family, qualifier, row and value are
              // printed as default-charset strings.
              val kv: KeyValue = KeyValueUtil.ensureKeyValue(iterator.next())
              val qualifier = Bytes.toString(CellUtil.cloneQualifier(kv))
              println("qualifier=" + qualifier)

              val key = new String(CellUtil.cloneFamily(kv)) + ":" + qualifier
              println("Family:" + new String(CellUtil.cloneFamily(kv)))
              println("KeyOffset:" + kv.getKeyOffset.toString)
              println("key=" + new String(CellUtil.cloneRow(kv)))
              println("value=" + new String(CellUtil.cloneValue(kv)))
              seq :+ new String(CellUtil.cloneValue(kv))
            }
            println("行结束====")
          }
        } catch {
          // A failure in one region is printed and the loop moves on to the next region; the
          // finally still closes that scanner.
          case ex: Throwable => ex.printStackTrace()
        } finally {
          if (scanner != null) scanner.close()
        }
      }
    }
    // The table, admin and connection are closed only after all regions are scanned, and not if an
    // earlier call throws.
    table.close()
    admin.close()
    connection.close()
  }
  /**
    * 获取所有的hbase表
    *
    * @param isServer 是否服务以集群使用
    */
  def getAllTables(isServer: Boolean = false): Array[TableName] = {
    val admin: Admin = createHbaseAdmin(isServer)
    // The finally block closes the Admin and connection even if listing fails.
    try admin.listTableNames() finally closeAdmin(admin)
  }

  /**
    * 表是否存在
    *
    * @param tableName 表名
    * @param isServer  是否服务以集群使用
    */
  def existsTable(tableName: String, isServer: Boolean = false): Boolean = {
    // A null name returns false without opening any connection.
    if (tableName == null) return false
    val admin: Admin = createHbaseAdmin(isServer)
    // The name is quoted before use as a regular expression, so it only matches itself.
    val tableNames: Array[TableName] = try admin.listTableNames(java.util.regex.Pattern.quote(tableName)) finally closeAdmin(admin)
    tableNames.length > 0
  }
}
