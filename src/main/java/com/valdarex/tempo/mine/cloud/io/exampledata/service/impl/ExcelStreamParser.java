package com.valdarex.tempo.mine.cloud.io.exampledata.service.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.SheetContentsHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * xlsx文件的流式（SAX）解析：读取一个工作表从firstRow到lastRow行（从1起）的单元格文本，
 * 并按typeRow行的内容确定各列类型（INT、DOUBLE、STRING）。
 */
public class ExcelStreamParser implements SheetContentsHandler {

    private final int firstRow;
    private final int lastRow;
    private final int typeRow;

    private final List<List<String>> dataList = new ArrayList<>();
    /** 0-based column index to type. */
    private final Map<Integer, Object> columnType = new HashMap<>();
    private int maxCol = 0;

    private List<String> currentRow;
    private int currentRowNum;

    public ExcelStreamParser(int firstRow, int lastRow, int typeRow) {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.typeRow = typeRow;
    }

    /**
     * Parses the sheet of that name, or the first sheet when the name is blank or not found.
     */
    public void parseBySheetName(InputStream in, String sheetName) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFReader reader = new XSSFReader(pkg);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            InputStream chosen = null;
            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                boolean named = sheetName != null && sheetName.equals(sheets.getSheetName());
                if (chosen == null || named) {
                    if (chosen != null) {
                        chosen.close();
                    }
                    chosen = sheet;
                    if (named) {
                        break;
                    }
                } else {
                    sheet.close();
                }
            }
            if (chosen == null) {
                return;
            }
            try (InputStream sheet = chosen) {
                XMLReader parser = SAXHelper.newXMLReader();
                parser.setContentHandler(new XSSFSheetXMLHandler(reader.getStylesTable(),
                        new ReadOnlySharedStringsTable(pkg), this, new DataFormatter(), false));
                parser.parse(new InputSource(sheet));
            }
        }
    }

    /** Names of the sheets of an xlsx file, in order. */
    public static List<String> getAllSheetName(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) new XSSFReader(pkg).getSheetsData();
            while (sheets.hasNext()) {
                sheets.next().close();
                names.add(sheets.getSheetName());
            }
        }
        return names;
    }

    @Override
    public void startRow(int rowNum) {
        currentRowNum = rowNum + 1;
        currentRow = new ArrayList<>();
    }

    @Override
    public void endRow(int rowNum) {
        if (currentRowNum < firstRow || currentRowNum > lastRow) {
            return;
        }
        // rows the sheet leaves out are empty rows
        while (dataList.size() < currentRowNum - firstRow) {
            dataList.add(new ArrayList<String>());
        }
        dataList.add(currentRow);
        maxCol = Math.max(maxCol, currentRow.size());
        if (currentRowNum == typeRow) {
            for (int i = 0; i < currentRow.size(); i++) {
                columnType.put(i, typeOf(currentRow.get(i)));
            }
        }
    }

    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment comment) {
        int col = cellReference == null ? currentRow.size() : new CellReference(cellReference).getCol();
        while (currentRow.size() < col) {
            currentRow.add("");
        }
        currentRow.add(formattedValue == null ? "" : formattedValue);
    }

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName) {
    }

    private static String typeOf(String value) {
        if (Pattern.matches("^[-\\+]?[\\d]+$", value)) {
            return "INT";
        } else if (Pattern.matches("-?[0-9]*(\\.{1})[0-9]+", value)) {
            return "DOUBLE";
        }
        return "STRING";
    }

    public List<List<String>> getDataList() {
        return dataList;
    }

    public Map<Integer, Object> getColumnType() {
        return columnType;
    }

    public int getMaxCol() {
        return maxCol;
    }
}
