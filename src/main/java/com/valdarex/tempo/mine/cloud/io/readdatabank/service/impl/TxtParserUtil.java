/*
 * Reads delimited text line by line from an upload, copies each line to a file under the server
 * path, and builds column definitions, a preview of up to 10 data rows and a guessed type for each
 * column. Both parserTxt variants follow the same flow: the first line sets the column count and
 * names, rows from startRow onward feed the preview and type inference, and the outcome is written
 * into the caller's map. The InputStream variant strips quotes before writing and parsing, while
 * the MultipartFile variant writes each line unchanged. getSplitChar is a separate step that
 * guesses the delimiter name from the first lines.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class TxtParserUtil
{
    // Picks the delimiter that yields the most columns within the first 10 lines
    public static String getSplitChar(ReadDataParam rdp, InputStream inputStream)
    {
        // Returned unchanged when the stream is empty or fails before any line is read.
        String splitc = "comma";
        InputStreamReader isr = null;
        BufferedReader br = null;
        try
        {
            isr = new InputStreamReader(inputStream, rdp.getEncodeType());
            br = new BufferedReader(isr);
            String temp = "";
            int idx = 0;
            int maxCol = 0;
            // readLine runs before the idx check, so an eleventh line is read but not counted.
            // Each test needs strictly more fields, so earlier delimiters win ties: "a,b;c" splits
            // into 2 by comma and 2 by semicolon, and comma stays.
            while ((temp = br.readLine()) != null && idx < 10)
            {
                if (temp.split(",").length > maxCol)
                {
                    splitc = "comma";
                    maxCol = temp.split(",").length;
                }
                if (temp.split(";").length > maxCol)
                {
                    splitc = "semicolon";
                    maxCol = temp.split(";").length;
                }
                if (temp.split(" ").length > maxCol)
                {
                    splitc = "space";
                    maxCol = temp.split(" ").length;
                }
                if (temp.split("\t").length > maxCol)
                {
                    splitc = "tab";
                    maxCol = temp.split("\t").length;
                }
                idx = idx + 1;
            }
        }
        catch (Exception ex)
        {
            // A read failure is only printed, and the best guess found so far is still returned.
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
                if (isr != null)
                {
                    isr.close();
                }
            }
            catch (IOException e)
            {
            }
        }
        return splitc;
    }

    /**
     * Both paths are made canonical, so a name such as "../x.txt" resolves outside the base
     * directory and is rejected with an IOException. The separator is appended so that a base of
     * "/data/up" does not accept "/data/upload2/f".
     */
    private static File resolveOutputFile(ReadDataParam rdp) throws IOException
    {
        File base = new File(rdp.getServerFilePath() + File.separator);
        File target = new File(rdp.getServerFilePath() + File.separator + rdp.getFileName());
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath))
        {
            throw new IOException("Invalid file name: " + rdp.getFileName());
        }
        return target;
    }

    /**
     * Strips one enclosing pair only when the field both starts and ends with the chosen quote.
     * Any other quoteType returns the field unchanged.
     */
    private static String removeQuote(String quoteType, String temp)
    {
        if (quoteType.equals("singleQuotation"))
        {
            if (temp.startsWith("'") && temp.endsWith("'"))
            {
                temp = temp.substring(1, temp.length() - 1);
            }
        }
        else if (quoteType.equals("doubleQuotation"))
        {
            if (temp.startsWith("\"") && temp.endsWith("\""))
            {
                temp = temp.substring(1, temp.length() - 1);
            }
        }
        return temp;
    }

    public static Map<String, Object> parserTxt(Map<String, Object> res, ReadDataParam rdp, InputStream inputStream)
    {
        InputStreamReader isr = null;
        BufferedReader br = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        try
        {
            isr = new InputStreamReader(inputStream, rdp.getEncodeType());
            br = new BufferedReader(isr);
            // The output file is created or truncated before any line is read. If
            // resolveOutputFile throws, the catch below leaves res without a status.
            fos = new FileOutputStream(resolveOutputFile(rdp));
            osw = new OutputStreamWriter(fos, rdp.getEncodeType());

            String temp = "";
            int index = 0;
            List<MineColumn> cols = new ArrayList<>();
            Boolean hasError = false;
            List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

            Boolean replaceQuote = rdp.getReplaceQuote();
            String quote = rdp.getQuote();

            while ((temp = br.readLine()) != null)
            {
                // A "\n" goes only between lines, so the copy has no trailing newline and uses
                // "\n" whatever the input's line endings were.
                if (index > 0)
                {
                    osw.write("\n");
                }

                // The separator is used as a regex pattern, and String.split drops trailing empty
                // fields.
                String[] colValues = temp.split(rdp.getSplitChar());

                // Quotes are removed before the line is written, so in this variant the saved file
                // differs from the upload.
                if (replaceQuote)
                {
                    for (int idx = 0; idx < colValues.length; idx++)
                    {
                        colValues[idx] = removeQuote(quote, colValues[idx]);
                    }
                }

                // The fields are rejoined with the separator string as plain text.
                osw.write(StringUtils.join(colValues, rdp.getSplitChar()));
                index++;

                // After the first line fails the column check, the remaining lines are still
                // copied to the file but no longer parsed.
                if (hasError)
                {
                    continue;
                }

                // startCol is 1-based, so startCol 3 needs at least 3 fields on the first line.
                // Whether that title line also appears in the preview depends only on startRow.
                if (index == 1)
                {
                    if (colValues.length < rdp.getStartCol())
                    {
                        hasError = true;
                        continue;
                    }
                    if (!rdp.getReadTitle())
                    {
                        cols = MineColumnUtil.generateColsByNum(colValues.length, rdp.getStartCol());
                    }
                    else
                    {
                        cols = MineColumnUtil.generateColsByNames(colValues, rdp.getStartCol(), colValues.length);
                    }
                }

                if (index >= rdp.getStartRow())
                {
                    if (datas.size() < 10)
                    {
                        datas.add(convertToObj(colValues, cols, rdp.getStartCol()));
                    }
                    if (index < (rdp.getStartRow() + 100))
                    {
                        updatColType(colValues, cols, rdp.getStartCol());
                    }
                }
            }

            // cols stays empty when the file has no lines or the first line failed the column
            // check. Callers must treat a missing "status" as failure.
            if (cols.size() == 0)
            {
                res.put("msg", "maxColError");
                hasError = true;

            }
            else if (datas.size() == 0)
            {
                res.put("msg", "maxRowError");
                hasError = true;
            }
            if (!hasError)
            {
                res.put("cols", cols);
                res.put("datas", datas);
                res.put("status", "success");
            }
        }
        catch (Exception ex)
        {
            // Exceptions are printed, and res is returned with whatever keys it already held.
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
                if (isr != null)
                {
                    isr.close();
                }
            }
            catch (IOException e)
            {
            }

            // Closing the writer flushes buffered text to the file. If the output could not be
            // opened, osw is null and the resulting exception is swallowed here.
            try
            {
                osw.close();
                fos.close();
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }

    /**
     * Applies the same column, preview and type rules as the InputStream variant, but it copies
     * each raw line before splitting and never strips quotes.
     */
    public static Map<String, Object> parserTxt(Map<String, Object> res, ReadDataParam rdp, MultipartFile file)
    {
        InputStreamReader isr = null;
        BufferedReader br = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        try
        {
            isr = new InputStreamReader(file.getInputStream(), rdp.getEncodeType());
            br = new BufferedReader(isr);
            fos = new FileOutputStream(resolveOutputFile(rdp));
            osw = new OutputStreamWriter(fos, rdp.getEncodeType());
            String temp = "";
            int index = 0;
            List<MineColumn> cols = new ArrayList<>();
            Boolean hasError = false;
            List<Map<String, String>> datas = new ArrayList<>();
            while ((temp = br.readLine()) != null)
            {
                if (index > 0)
                {
                    osw.write("\n");
                }
                osw.write(temp);
                index = index + 1;
                if (hasError)
                {
                    continue;
                }
                // Splitting happens after the hasError check, so lines after a failed first line
                // are only copied.
                String[] colValues = temp.split(rdp.getSplitChar());
                if (index == 1)
                {
                    if (colValues.length < rdp.getStartCol())
                    {
                        hasError = true;
                        continue;
                    }
                    if (!rdp.getReadTitle())
                    {
                        cols = MineColumnUtil.generateColsByNum(colValues.length, rdp.getStartCol());
                    }
                    else
                    {
                        cols = MineColumnUtil.generateColsByNames(colValues, rdp.getStartCol(), colValues.length);
                    }
                }
                if (index < rdp.getStartRow())
                {
                    continue;
                }
                if (datas.size() < 10)
                {
                    datas.add(convertToObj(colValues, cols, rdp.getStartCol()));
                }
                // Past the 100-line sampling window the preview is already full, so only copying
                // continues.
                if (index >= (rdp.getStartRow() + 100))
                {
                    continue;
                }
                updatColType(colValues, cols, rdp.getStartCol());
            }
            if (cols.size() == 0)
            {
                res.put("msg", "maxColError");
                hasError = true;

            }
            else if (datas.size() == 0)
            {
                res.put("msg", "maxRowError");
                hasError = true;
            }
            if (!hasError)
            {
                res.put("cols", cols);
                res.put("datas", datas);
                res.put("status", "success");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
                if (isr != null)
                {
                    isr.close();
                }
            }
            catch (IOException e)
            {
            }
            try
            {
                osw.close();
                fos.close();
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }

    /**
     * Maps each column name to the field at offset startCol - 1. With startCol 2 and three
     * columns, fields 1 to 3 are read, and any missing field becomes "". Duplicate column names
     * overwrite earlier entries in the HashMap.
     */
    private static Map<String, String> convertToObj(String[] colValues, List<MineColumn> cols, int startCol)
    {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < cols.size(); i++)
        {
            if (colValues.length > i + startCol - 1)
            {
                data.put(cols.get(i).getName(), colValues[i + startCol - 1]);
            }
            else
            {
                data.put(cols.get(i).getName(), "");
            }
        }
        return data;
    }

    // Widens each column's type (INT < LONG < DOUBLE < STRING) to fit the given row
    public static void updatColType(String[] values, List<MineColumn> cols, int startCol)
    {
        for (int i = 0; i < cols.size(); i++)
        {
            // A missing field stays "", which matches neither pattern, so it types the column as
            // STRING.
            String value = "";
            if (values.length > i + startCol - 1)
            {
                value = values[i + startCol - 1];
            }
            MineColumn col = cols.get(i);
            String dataType = "STRING";
            String preDataType = col.getType();
            // A leading + or - is allowed. Values within the 32-bit range become INT, so
            // 3000000000 becomes LONG.
            if (Pattern.matches("^[-\\+]?[\\d]+$", value))
            {
                try
                {
                    long v = Long.parseLong(value);
                    if (v <= 2147483647L && v >= -2147483648L)
                    {
                        dataType = "INT";
                    }
                    else
                    {
                        dataType = "LONG";
                    }
                }
                catch (NumberFormatException e)
                {
                    // Too many digits for a long, so the value is treated as STRING.
                }
            }
            else if (Pattern.matches("-?[0-9]*(\\.{1})[0-9]+", value))
            {
                // Needs a dot followed by at least one digit, and allows only a minus sign. "3.5",
                // ".5" and "-0.25" match, but "3." and "1e5" fall to STRING.
                dataType = "DOUBLE";
            }
            // An empty previous type means no row has been seen yet, so the first sample sets the
            // type directly. After that the merge keeps the wider of the two types: INT then LONG
            // gives LONG, and once a column becomes STRING it stays STRING.
            if (preDataType.equals(""))
            {
                col.setType(dataType);
            }
            else if ("STRING".equals(dataType) || "STRING".equals(preDataType))
            {
                col.setType("STRING");
            }
            else if ("DOUBLE".equals(dataType) || "DOUBLE".equals(preDataType))
            {
                col.setType("DOUBLE");
            }
            else if ("LONG".equals(dataType) || "LONG".equals(preDataType))
            {
                col.setType("LONG");
            }
            else
            {
                col.setType("INT");
            }
        }
    }
}
