/*
 * Drives an import in a fixed order: the configured loader reads the rows, the subclass's
 * afterLoadData decides whether to go on, saveData stores each row, and returnResult writes row
 * errors into the first sheet. When any row has errors, the annotated workbook is written under
 * impErrorFile in the classpath root, named by a UUID that is returned as errorId.
 */
package com.valdarex.tempo.impexp.imp.handler.impl;

import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;
import com.valdarex.tempo.impexp.imp.handler.IImportHandler;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class AbstractImportHandler implements IImportHandler {

    @Override
    public Map<String, Object> execute(Workbook wb, ImpConfig conf) {
        List<RowData<?>> data = loadData(wb, conf);
        Map<String, Object> map = afterLoadData(data, conf);
        // String.valueOf turns a missing key into "null", so an absent success entry returns the
        // subclass map unchanged, the same as false.
        String isSuccess = String.valueOf(map.get("success"));
        if (isSuccess != null && !"null".equals(isSuccess)) {
            if (Boolean.parseBoolean(isSuccess)) {
                // When success is true, the rows to save come from the subclass's data entry
                // rather than the loaded list; the cast is unchecked, so that entry must be a List
                // of RowData.
                data = (List<RowData<?>>) map.get("data");

                for (RowData<?> rowData : data) {
                    // saveData runs for every row in that list, including rows that carry errors.
                    saveData(rowData, conf);
                }
                return returnResult(wb, data, conf);
            }
            return map;
        }
        return map;
    }

    /**
     * 加载数据
     *
     * @param wb
     * @param conf
     * @return
     */
    private List<RowData<?>> loadData(Workbook wb, ImpConfig conf) {
        return conf.getLoader().readData(wb, conf);
    }

    /**
     * 数据加载后的交互调用方法
     *
     * @param data
     * @param conf
     * @return 返回一个map类型, success(bool)表示是否继续保存数据, 需要保存的数据放在data(List)下
     */
    public abstract Map<String, Object> afterLoadData(List<RowData<?>> data, ImpConfig conf);

    public abstract void saveData(RowData<?> data, ImpConfig conf);

    /**
     * 返回结果
     *
     * @param data
     * @return
     */
    public Map<String, Object> returnResult(Workbook wb, List<RowData<?>> data, ImpConfig conf) {
        Map<String, Object> msg = new HashMap<String, Object>();
        msg.put("success", true); // 处理过程是否有异常 true:没有异常
        Sheet sheet = wb.getSheetAt(0);
        Integer errorCount = 0;
        for (int i = 0; i < data.size(); i++) {
            RowData<?> rowData = data.get(i);
            if (rowData.getErrors().length() > 0) {
                errorCount++;
                Row row = sheet.getRow(rowData.getRowIndex());
                // The error text goes in the cell just past the configured column count; for
                // example, with 5 columns it lands at index 5.
                row.createCell(conf.getColumns().size()).setCellValue(rowData.getErrors());
            }
        }

        // With no erroneous rows, the result is "ok" and no file is written.
        if (errorCount <= 0) {
            msg.put("type", "ok");
            msg.put("message", "导入成功");
            return msg;
        }

        String uuid = IDGenerator.getUUID();
        File file = new File(IImportHandler.class.getResource("/").getPath() + "impErrorFile");
        if (!file.exists()) {
            file.mkdirs();
        }
        File errorFile = new File(file.getPath() + "/" + uuid);
        FileOutputStream os = null;

        // Write failures are only printed, so the result below still reports errorId even if the
        // file was not written.
        try {
            os = new FileOutputStream(errorFile);
            errorFile.createNewFile();
            wb.write(os);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        msg.put("type", "error");
        msg.put("errorCount", errorCount);
        // For example, 10 rows with 3 flagged give a successCount of 7.
        msg.put("successCount", data.size() - errorCount);
        msg.put("errorId", uuid);
        return msg;
    }

}
