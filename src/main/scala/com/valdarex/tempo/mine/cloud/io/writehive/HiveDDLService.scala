package com.valdarex.tempo.mine.cloud.io.writehive

import com.valdarex.tempo.utils.HttpClientUtils

/**
  * 调用平台的 hiveDDL 服务（hiveDDL_service_url，即 /mineExecute/hiveddl）：在数据源上删除并重建与
  * hbase 表关联的 hive 表；平台回答 true 表示建表成功
  */
object HiveDDLService {

  def createHiveHbseTable(serviceUrl: String, dataSourceId: String, sql: String, tableName: String): Boolean = {
    val params = new java.util.HashMap[String, String]
    params.put("datasourceid", dataSourceId)
    params.put("sql", sql)
    params.put("tableName", tableName)
    val result = HttpClientUtils.httpPost(serviceUrl, params)
    result != null && "true" == result.trim
  }
}
