package com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl;

/**
 * A column of an uploaded data file (name, description, role, type), as the example data describes it.
 */
public class MineColumn extends com.valdarex.tempo.mine.cloud.io.exampledata.service.impl.MineColumn {
}
