/*
 * Deletes a port's checkpoint directory: port "a.b" maps to "<root>/a_b", which is removed only if
 * it exists; a port without a dot throws at portArr(1).
 */
package com.valdarex.tempo.mine.operator.checkpointutils

import com.valdarex.tempo.mine.operator.utils.HdfsUtil

object CheckPointCacheDataUtils {

  /**
    * 根据节点输出端口删除该节点输出端口对应的检查点缓存数据
    *
    * @param checkpointRootPath 检查点数据的根路径
    * @param port               节点输出端口
    */
  def deleteCacheData(checkpointRootPath: String, port: String): Unit = {
    val portArr = port.split("\\.")
    val path = portArr(0) + "_" + portArr(1)
    val loadParentPath = checkpointRootPath + "/" + path

    if (HdfsUtil.pathIsExist(loadParentPath)) {
      HdfsUtil.deleteFileByDirectory(loadParentPath)
    }
  }

}
