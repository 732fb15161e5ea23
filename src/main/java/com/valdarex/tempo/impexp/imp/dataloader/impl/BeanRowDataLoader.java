/*
 * Plugs into RowDataLoader by overriding the hook that turns one spreadsheet row into a RowData;
 * this override returns null for every row.
 */
package com.valdarex.tempo.impexp.imp.dataloader.impl;

import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;
import com.valdarex.tempo.impexp.imp.dataloader.RowDataLoader;

import org.apache.poi.ss.usermodel.Row;

public class BeanRowDataLoader  extends RowDataLoader {

    @Override
    protected RowData<?> buildRowData(Row row, ImpConfig conf) {

        return null;
    }

}
