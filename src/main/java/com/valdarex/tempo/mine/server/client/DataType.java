/*
 * Eight constants: one string kind, five numeric kinds and two time kinds.
 */
package com.valdarex.tempo.mine.server.client;

public enum DataType {
	STRING,
	DOUBLE,
	DECIMAL,
	FLOAT,
	LONG,
	INT,
	DATETIME,
	TIMESTAMP;
}
