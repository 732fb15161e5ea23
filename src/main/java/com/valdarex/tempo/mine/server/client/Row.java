/*
 * A HashMap from string keys to values, holding one record of a Dataset.
 */
package com.valdarex.tempo.mine.server.client;

import java.util.HashMap;

public class Row extends HashMap<String, Object> {

	private static final long serialVersionUID = -2171153535615195080L;

}
