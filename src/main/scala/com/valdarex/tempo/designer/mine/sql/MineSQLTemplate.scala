/*
 * Finds execution ids of local apps that have not yet reached a terminal status, picking the SQL
 * text by database dialect. Rows with an appid starting 'local-' and a non-null exeid are grouped
 * per EXEID and their statuses joined into one string. A group is kept only if FINISHED, FAILED
 * and KILLED are all absent from that string.
 */
package com.valdarex.tempo.designer.mine.sql

object MineSQLTemplate {

	/**
	 * instr is a substring test, so a group "FAILED,RUNNING" is dropped.
	 */
	val QUERY_UNFINISHED_APP_SQL_ORACLE: String =
  	"""
          SELECT tg.EXEID
            FROM (SELECT t.EXEID, 
                         listagg(t.STATUS, ',') within group(order by t.STATUS) status_group
                    FROM PF_TEMPO_MINE_APP_INFO t
                   WHERE t.appid LIKE 'local-%'
                     AND t.exeid IS NOT NULL
                   GROUP BY t.EXEID) tg
           WHERE NOT (instr(status_group, 'FINISHED') > 0 OR
                  instr(status_group, 'FAILED') > 0 OR
                  instr(status_group, 'KILLED') > 0)
          """

	//使用 wm_concat 代替 listagg 的版本
	val QUERY_UNFINISHED_APP_SQL_ORACLE_11_1: String =
  	"""
          SELECT tg.EXEID
            FROM (SELECT t.EXEID, wm_concat(t. STATUS) status_group
                    FROM PF_TEMPO_MINE_APP_INFO t
                   WHERE t.appid LIKE 'local-%'
                     AND t.exeid IS NOT NULL
                   GROUP BY t.EXEID) tg
           WHERE NOT (instr(status_group, 'FINISHED') > 0 OR
                  instr(status_group, 'FAILED') > 0 OR
                  instr(status_group, 'KILLED') > 0)
          """

	/**
	 * GROUP_CONCAT joins with its default comma separator, which FIND_IN_SET then splits into
	 * whole elements.
	 */
	val QUERY_UNFINISHED_APP_SQL_MYSQL: String =
	"""
        SELECT
        	tg.EXEID
        FROM
        	(
        		SELECT
        			t.EXEID,
        			GROUP_CONCAT(t.STATUS, '') status_group
        		FROM
        			PF_TEMPO_MINE_APP_INFO t
        		WHERE
        			t.appid LIKE 'local-%'
        		AND t.exeid IS NOT NULL
        		GROUP BY
        			t.EXEID
        	) tg
        WHERE
        	NOT (
        		FIND_IN_SET('FINISHED', status_group)
        		OR FIND_IN_SET('FAILED', status_group)
        		OR FIND_IN_SET('KILLED', status_group)
        	)    
	"""

  // The dialect match is exact and case-sensitive, so "MySQL" falls to the last branch, whose
  // always-false predicate returns no rows.
  def QUERY_UNFINISHED_APP_SQL(dialect:String):String={
      if("mysql".equals(dialect)){
        QUERY_UNFINISHED_APP_SQL_MYSQL
      }else if("oracle".equals(dialect)){
        QUERY_UNFINISHED_APP_SQL_ORACLE
      }else {
        "select * from PF_TEMPO_MINE_APP_INFO where 1 != 1"
      }
  }

}
