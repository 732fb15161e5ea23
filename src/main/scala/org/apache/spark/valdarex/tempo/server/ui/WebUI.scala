package org.apache.spark.valdarex.tempo.server.ui

import java.io.IOException
import java.net.BindException

import org.apache.log4j.Logger
import org.apache.spark.sql.SparkSession
import org.sparkproject.jetty.server.Server
import org.sparkproject.jetty.servlet.{ServletContextHandler, ServletHolder}

object WebUI {
  /**
   * logger.
   */
  val logger = Logger.getLogger(WebUI.getClass)

  /**
   * This is set only after start, so stopHttp does nothing before that.
   */
  private var httpServer: Server = null

  /**
   * start a http service.
   */
  def startHttp(sparkSession: SparkSession): Unit = {
    //find http server
    val server = findServer()
    val context = new ServletContextHandler(ServletContextHandler.SESSIONS)
    context.setContextPath("/")
    server.setHandler(context)
    context.addServlet(new ServletHolder(new ManagerServlet(sparkSession)), "/listSlaves")
    server.join()
    server.start()
    httpServer = server
    logger.info("Successfully started service 'MineUI' on " + server.getURI)
  }

  /**
   * stop http service.
   */
  def stopHttp(): Unit = {
    if (httpServer != null) {
      httpServer.stop()
      httpServer.destroy()
    }
  }

  /**
   * find a usable port.
   */
  def findServer(): Server = {
    // Ports 16600 to 19999 are tried in order. Only a failure to bind moves on to the next port
    // (Jetty 9.4 reports it as an IOException caused by the BindException).
    var startPort = 16600
    var server: Server = null
    var error = true
    while (error && startPort < 20000) {
      try {
        server = new Server(startPort)
        server.start()
        error = false
      } catch {
        case e: IOException if e.isInstanceOf[BindException] || e.getCause.isInstanceOf[BindException] =>
          logger.error(e.getMessage + "; Can't bind port : " + startPort + ", try :" + (startPort + 1))
          server.stop()
          server.destroy()
          startPort = startPort + 1
      }
    }
    // The probe server is stopped to free the port before a new unstarted Server is returned for
    // it.
    server.stop()
    server.destroy()
    logger.info("Successfully started service 'MineUI' on " + startPort)
    new Server(startPort)
  }

}
