package com.valdarex.tempo.sql.model.core;

/**
 * 分组后的过滤条件, 各条件以 AND 连接.
 */
public class Having extends Clause {
}
