/*
 * Holds server startup parameters as a case class, with some defaults taken from Configuration
 * constants, plus one shared slot for console-supplied values.
 */
package com.valdarex.tempo.mine.base.config

import com.valdarex.tempo.mine.base.config.Configuration._

object ServerParams {

  case class Params(
                     mineServerPort: String =  SERVER_CONFIG_PORT_DEFAULT,
                     mineServerMaster: String = "http://localhost:8080",
                     sparkMaster: String = "local[2]",
                     heartbeatInterval: Int = 10000,
                     async: Boolean = false,
                     sparkWarehouse: String = SERVER_CONFIG_WAREHOUSE_DEFAULT,
                     configFile: String = SERVER_CONFIG_FILE_NAME_DEFAULT) extends AbstractParams[Params]


  /**
   * Null until assigned; volatile so other threads see the latest assignment.
   */
  @volatile var consoleParams: Params = null

}
