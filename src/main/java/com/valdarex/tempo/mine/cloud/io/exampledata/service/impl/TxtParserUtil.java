/*
 * Reads a delimited text file from a server directory to preview it for import. getSplitChar
 * samples up to ten lines and names the delimiter that yields the most fields. parserTxt splits
 * every line with the delimiter held by the parameter object, builds columns from the first line,
 * keeps up to ten preview rows from the start row on, and infers column types over the first
 * hundred data rows through updatColType. Both public readers locate the file through resolveFile
 * and detect its encoding before reading. Results go into the caller's map under cols, rowNum,
 * datas and status, or under msg on failure.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.service.impl;

import com.valdarex.tempo.mine.base.utils.EncodingDetect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TxtParserUtil {

    /**
     * Both paths are made absolute and normalized before the prefix check, so a name such as
     * "../x.txt" resolves outside the base directory and raises IOException instead of opening the
     * file.
     */
    private static File resolveFile(ReadDataParam rdp) throws IOException {
        Path base = Paths.get(rdp.getServerFilePath() + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(rdp.getServerFilePath() + File.separator + rdp.getFileName()).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Invalid file name: " + rdp.getFileName());
        }
        return target.toFile();
    }


    /**
     * A candidate replaces the current choice only when its field count strictly exceeds the best
     * so far, so ties keep the earlier one in the order comma, semicolon, space, tab; for the line
     * "a;b;c" comma gives 1 and semicolon gives 3, so the result is semicolon. Any exception is
     * printed and the choice reached so far is returned.
     */
    public static String       getSplitChar(ReadDataParam rdp){
        String splitChar = "comma";
        InputStreamReader isr = null;
        InputStream inputStream = null;
        BufferedReader br = null;
        try {
            File file = resolveFile(rdp);
            inputStream = new FileInputStream(file);
            isr = new InputStreamReader(inputStream, EncodingDetect.getEncode(file));
            br = new BufferedReader(isr);
            //从第一行读取10行，获取默认的分隔符
            String       temp = "";
            int index = 0;
            int maxCol = 0;
            // The line is read before the count test, so ten lines at most are examined.
            while (((temp = br.readLine()) != null)  && index < 10) {
                if(temp.split(",").length > maxCol){
                    splitChar = "comma";
                    maxCol = temp.split(",").length;
                }
                if(temp.split(";").length > maxCol){
                    splitChar = "semicolon";
                    maxCol = temp.split(";").length;
                }
                if(temp.split(" ").length > maxCol){
                    splitChar = "space";
                    maxCol = temp.split(" ").length;
                }
                if(temp.split("\t").length > maxCol){
                    splitChar ="tab";
                    maxCol = temp.split("\t").length;
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
            }
        }
        return splitChar;
    }

    public static Map<String, Object> parserTxt(Map<String, Object> res, ReadDataParam rdp) {
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            File file = resolveFile(rdp);
            inputStream = new FileInputStream(file);
            isr = new InputStreamReader(inputStream, EncodingDetect.getEncode(file));
            br = new BufferedReader(isr);
            String       temp = "";
            int index = 0;
            List<MineColumn> cols = new ArrayList<>();
            Boolean hasError = false;
            List<Map<String,String>> datas = new ArrayList<>();
            while ((temp = br.readLine()) != null) {
                // Every line is counted, including lines skipped after an error, so rowNum reports
                // the file's total line count.
                index++;
                // After a first-line failure the remaining lines are only counted; cols stays
                // empty, which later yields maxColError.
                if(hasError){
                    continue;
                }
                // String.split treats the separator as a regular expression and drops trailing
                // empty fields, so short rows are padded later by convertToObj.
                String[] colValues = temp.split(rdp.getSplitChar());
                if(index == 1){
                    // startCol is 1-based: with startCol 3 the first line must have at least three
                    // fields.
                    if(colValues.length < rdp.getStartCol()){
                        hasError = true;
                        continue;
                    }
                    if(!rdp.getReadTitle()){
                        cols = MineColumnUtil.generateColsByNum(colValues.length, rdp.getStartCol());
                    }else{
                        cols = MineColumnUtil.generateColsByNames(colValues,rdp.getStartCol(), colValues.length);
                    }
                }
                // startRow is also 1-based, so with startRow 1 the header line itself becomes the
                // first preview row.
                if(index < rdp.getStartRow()){
                    continue;
                }else{
                    if(datas.size() < 10) {
                        datas.add(convertToObj(colValues, cols, rdp.getStartCol()));
                    }
                    if(index < rdp.getStartRow() + 100) {
                        updatColType(colValues, cols, rdp.getStartCol());
                    }
                }
            }

            if(cols.size() == 0){
                res.put("msg", "maxColError");
                hasError = true;
            }else if(datas.size() == 0){
                res.put("msg", "maxRowError");
                hasError = true;
            }
            if(!hasError){
                res.put("cols",cols);
                res.put("rowNum",index);
                res.put("datas",datas);
                res.put("status","success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception only msg is set, so callers see no status key.
            res.put("msg", ReadDataParam.FILE_PARSE_ERROR);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
            }
        }
        return res;
    }

    /**
     * Column i takes field i+startCol-1; with startCol 2, column 0 reads field 1, and any field
     * past the end of the row becomes "".
     */
    private static Map<String,String>       convertToObj(String[] colValues, List<MineColumn> cols, int startCol){
        Map<String,String> data = new HashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            if (colValues.length > i + startCol -1) {
                data.put(cols.get(i).getName(), colValues[i + startCol -1]);
            } else {
                data.put(cols.get(i).getName(), "");
            }
        }
        return data;
    }

    /**
     * Widens each column's type in place from one row's values; calling it over many rows
     * accumulates the widest type seen.
     */
    public static void      updatColType(String[] values, List<MineColumn> cols, int startCol){
        for (int i = 0; i < cols.size(); i++) {
            String value = "";
            if(values.length > i + startCol -1){
                value = values[i + startCol -1];
            }
            MineColumn col = cols.get(i);
            String dataType = "STRING";
            //通过正则表达式来匹配是否是数字
            //然后更新列类型
            String preDataType = col.getType();
            // This pattern also matches an empty string or a lone sign, so blank or missing cells
            // count as INT and do not force STRING.
            if(Pattern.matches("^[-\\+]?[\\d]*$",value)){
                dataType = "INT";
            }else if(Pattern.matches("-?[0-9]*(\\.{1})[0-9]+", value)){
                dataType = "DOUBLE";
            }
            // An empty stored type means nothing seen yet; otherwise STRING outranks DOUBLE, which
            // outranks INT, so values 1, 2.5, x move a column INT, DOUBLE, STRING and it never
            // narrows back.
            if(preDataType.equals("")){
                col.setType(dataType);
            }else {
                if ("STRING".equals(dataType) || "STRING".equals(preDataType)) {
                    col.setType("STRING");
                }else if("DOUBLE".equals(dataType) || "DOUBLE".equals(preDataType)){
                    col.setType("DOUBLE");
                } else {
                    col.setType("INT");
                }
            }
        }
    }
}
