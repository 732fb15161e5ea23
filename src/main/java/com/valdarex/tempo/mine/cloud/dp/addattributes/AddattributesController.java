/*
 * Two POST endpoints under /mine/addattributes. downloadExpressionTemplate streams a named
 * template file from the addattributes data directory to the client as an attachment.
 * loadExpressionTemplate reads the first sheet of an uploaded spreadsheet into rows of strings and
 * returns them with a status. AddattributesUtils supplies the template path, the workbook parsing
 * and the conversion of each cell to a value.
 */
package com.valdarex.tempo.mine.cloud.dp.addattributes;

import com.valdarex.tempo.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 新增字段
 */
@Controller
@RequestMapping(value = "/mine/addattributes")
public class AddattributesController {

    /**
     * 下载表达式模板
     *
     * @param param
     * @param request
     * @param response
     */
    @RequestMapping(value = {"downloadExpressionTemplate"}, method = {RequestMethod.POST})
    @ResponseBody
    public void downloadExpressionTemplate(@RequestParam Map<String, Object> param, HttpServletRequest request, HttpServletResponse response) {
        OutputStream os = null;
        Map<String, String> resMap = new HashMap<>();
        try {
            // The stream is taken before the fileName check, so a request without fileName gets an
            // empty response body, and the finally block closes the stream.
            os = response.getOutputStream();
            if (param.get("fileName") != null) {
                // 只保留文件名部分, 防止访问模板目录之外的文件
                String fileName = new File(param.get("fileName").toString()).getName();
                response.reset();
                String attachement = IOUtils.encodeFileName(fileName, request);
                response.setHeader("Content-disposition", "attachment;" + attachement);
                response.setContentType("text/plain;charset=utf-8");
                // The path is the Tempo home followed by appdata, addattributesdata and the file
                // name. When the Tempo home is unset the path is "", and new File("") does not
                // exist, so the request takes the "file does not exist" branch.
                String path = AddattributesUtils.getAddattributesFilePath(fileName);
                File templateFile = new File((path));
                // Both checks are needed: a name that points at a directory exists but is not a
                // file, so it is rejected here.
                if (!templateFile.exists() || !templateFile.isFile()) {
                    resMap.put("status", "false");
                    resMap.put("msg", "file does not exist");
                } else {
                    // The copy writes the raw bytes after the attachment headers have been set.
                    FileUtils.copyFile(templateFile, os);
                    os.flush();
                    resMap.put("status", "true");
                    resMap.put("msg", "ok");
                }
            }
        } catch (Throwable e) {
            // Catching Throwable means any failure during the download, including an Error, ends
            // up here.
            resMap.put("status", "false");
            resMap.put("msg", e.getMessage());
        } finally {
            try {
                if (os != null) {
                    // Closing the response stream in finally runs on every path, whether or not
                    // any bytes were written.
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 导入表达式模板
     *
     * @param param
     * @param file
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = {"loadExpressionTemplate"}, method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> loadExpressionTemplate(@RequestParam Map<String, Object> param,
                                                      MultipartFile file, HttpServletRequest request,
                                                      HttpServletResponse response) {
        Map<String, Object> res = new HashMap<>();
        Workbook wb = null;
        List<List<String>> datas = new ArrayList<>();
        try {
            byte[] fileBytes = file.getBytes();
            // createWorkbook returns null for empty bytes or content it cannot parse.
            wb = AddattributesUtils.createWorkbook(fileBytes); //工作簿
            Sheet sheet = wb.getSheetAt(0);//工作表
            //获取数据
            int countRows = sheet.getLastRowNum(); //获取表里一共有多少条数据
            for (int i = 1; i <= countRows; i++) {
                Row dataRow = sheet.getRow(i);
                List<String> dataTemp = new ArrayList<>();
                // A row missing from the sheet becomes an empty list, so each entry in datas keeps
                // the position of its sheet row.
                if (dataRow == null) {
                    datas.add(dataTemp);
                    continue;
                }
                //循环取某一行的单元格
                int countCols = dataRow.getLastCellNum();
                for (int j = 0; j < countCols; j++) {
                    Cell cell = dataRow.getCell(j);
                    //防止空指针异常
                    Object cellData = AddattributesUtils.getCellData(cell, true);
                    if (cellData != null) {
                        dataTemp.add(cellData.toString());
                    } else {
                        dataTemp.add("");
                    }
                }
                datas.add(dataTemp);
            }
            res.put("datas", datas);
            res.put("status", "succeed");
        } catch (IOException e) {
            e.printStackTrace();
            res.put("datas", datas);
            res.put("status", "failed");
        } finally {
            try {
                if (wb != null) {
                    // The workbook is closed on both the success and the failure path.
                    wb.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

}
