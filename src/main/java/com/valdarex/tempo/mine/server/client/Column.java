package com.valdarex.tempo.mine.server.client;

/**
 * A column of a Dataset: its name and value type (the type may be null when a reply names only the
 * column).
 */
public class Column {

	private String name;

	private DataType type;

	public Column(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

}
