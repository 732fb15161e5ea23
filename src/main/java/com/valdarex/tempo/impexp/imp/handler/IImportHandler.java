/*
 * Contract for importing a POI workbook under an ImpConfig, returning a result map.
 */
package com.valdarex.tempo.impexp.imp.handler;

import com.valdarex.tempo.impexp.imp.config.ImpConfig;

import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

public interface IImportHandler {

    Map<String, Object> execute(Workbook wb, ImpConfig conf);
}
