package com.valdarex.tempo.impexp.imp.handler.impl;

import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the import handlers: after loading, every row goes on to saveData as it was read (rows
 * with errors are marked in the error file afterwards).
 */
public abstract class BaseImportHandler extends AbstractImportHandler {

	@Override
	public Map<String, Object> afterLoadData(List<RowData<?>> data, ImpConfig conf) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("success", true);
		map.put("data", data);
		return map;
	}
}
