/*
 * Serves JSON over HTTP. GET returns SlavesManager.listSlaves() as a JSON array. POST returns a
 * fixed greeting, with a non-blank "query" parameter put in front of it. printToJson writes either
 * result as UTF-8 text/json and closes the writer.
 */
package org.apache.spark.valdarex.tempo.server.ui

import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import net.sf.json.JSONArray
import com.valdarex.tempo.mine.server.thrift.managers.SlavesManager
import org.apache.spark.sql.SparkSession

/**
 * tempo mine manager servlet.
 */
class ManagerServlet(val sparkSession: SparkSession) extends HttpServlet {

  override def doPost(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val query = request.getParameter("query")
    println(String.format("receive query: %s", query))
    var result = "welcome to my server. It's a POST request."

    // A query made only of whitespace counts as absent, so the greeting is returned alone.
    if (query != null && !(query.trim == "")) {
      result = query + ", " + result
    }
    println(String.format("response is: %s", result))
    scala.util.Try(sparkSession.sql(""))
    printToJson(result, response)
  }

  override def doGet(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val json = JSONArray.fromObject(SlavesManager.listSlaves())
    printToJson(json.toString, response)
  }

  def printToJson(json: String, response: HttpServletResponse): Unit = {
    response.setCharacterEncoding("UTF-8")
    response.setContentType("text/json")
    // An Expires date of 0 is the epoch, so clients treat the response as already stale.
    response.setDateHeader("Expires", 0)
    val out = response.getWriter
    out.print(json)
    out.flush()
    out.close()
  }
}
