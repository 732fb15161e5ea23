/*
 * Spring MVC controller under "mineresource" that stores uploaded resource files and serves files
 * or tables back as downloads. save keeps an upload's bytes and detected encoding in a
 * MineResource and returns its id, and downloadResourceFile streams those bytes back as a text
 * attachment. copyTheme copies data for the session user and adds that user's view of the
 * resulting theme resource. downloadImportance and downloadCluster_center parse a JSON array of
 * arrays from a request parameter into rows of strings, then share exportImportance, which writes
 * them to a one-sheet Excel workbook through jxl. downloadBayesnetModeldata returns a posted XML
 * string as a file.
 */
package com.valdarex.tempo.designer.mine.controller;

import com.valdarex.tempo.designer.mine.model.MineResource;
import com.valdarex.tempo.designer.mine.service.IMineResourceService;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.mine.base.utils.EncodingDetect;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import net.sf.json.JSONArray;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("mineresource")
public class MineResourceController {

    @Autowired
    private IMineResourceService mineResourceService;
    /**
     * Used only by copyTheme to load the copied theme for the response.
     */
    @Autowired
    IResourceService resourceService;

    @RequestMapping(value = "save", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public String save(@RequestParam Map<String, Object> param, MultipartFile file, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String themeid = MapUtils.getString(param, "themeid");
        String flowid = MapUtils.getString(param, "flowid");
        String fileId = MapUtils.getString(param, "fileId");
        MineResource res = new MineResource();
        res.setThemeid(themeid);
        res.setFlowid(flowid);
        // The fileId sent by the client becomes the id of the record handed to saveOrUpdate.
        res.setId(fileId);
        res.setFilecontent(file.getBytes());
        // The whole upload is read into memory; the stored encoding is whatever
        // EncodingDetect.getEncode returns for those same bytes.
        res.setFileEncoding(EncodingDetect.getEncode(file.getBytes()));
        res = mineResourceService.saveOrUpdate(res);
        // The log entry is written even when saveOrUpdate returns null, and in that case the
        // response carries null instead of an id.
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_save_succeed"),
                "0", "1", "logmanagement.funcmodule_save_flow",
                0);
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return res != null ? res.getId() : null;
    }

    @RequestMapping(value = "getResourceInfo/{id}", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public List<String> getResourceInfo(@PathVariable String id) throws IOException {
        return mineResourceService.getResourceInfo(id);
    }

    @RequestMapping(value = "downloadResourceFile", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public void downloadResourceFile(@RequestParam String fileId, @RequestParam String fileName, HttpServletRequest request,
                                     HttpServletResponse response) throws IOException {
        OutputStream os = null;
        try {
            // The stream is taken before reset; reset clears earlier headers and buffered content,
            // so the attachment headers set below are the ones sent.
            os = response.getOutputStream();
            MineResource res = mineResourceService.getFileById(fileId);
            response.reset();
            response.setHeader("Content-disposition", "attachment;" + IOUtils.encodeFileName(fileName, request));
            response.setContentType("text/plain;charset=utf-8");
            // Bytes go out unchanged, whatever fileEncoding was stored, under a UTF-8 text content
            // type; an unknown fileId makes res null, and the NullPointerException propagates past
            // the IOException catch after finally closes the stream.
            os.write(res.getFilecontent());
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 复制资源
     */
    @RequestMapping(value = "copyTheme", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> copyTheme(@RequestParam Map<String, Object> param, HttpServletRequest request) {
        // Needs a User under the session attribute userInfo; without one, user is null and the
        // call fails with NullPointerException.
        User user = (User) request.getSession().getAttribute("userInfo");
        param.put("userId", user.getId());
        // saveCopyData must return the new theme's id under themeId; the caller gets that same map
        // back with the resource details added under obj.
        Map<String, Object> map = mineResourceService.saveCopyData(param);
        String themeId = (String) map.get("themeId");
        Map<String, Object> obj = resourceService.queryTempoResourceMapById(themeId, user.getId());
        map.put("obj", obj);
        LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_copy_succeed"),
                "0", "1", "logmanagement.funcmodule_mine",
                0);
        LogServiceFacade.noteDataAnalyseLog(logMessage);
        return map;
    }

    /**
     * 下载变量重要性
     */
    @RequestMapping(value = "downloadImportance", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public void downloadImportance(HttpServletRequest request,
                                   HttpServletResponse response) {

        String importanceDatas = request.getParameter("importanceDatas");
        // importanceDatas must be a JSON array of arrays, e.g. [["age","0.42"],["income","0.31"]]
        // becomes two rows of two cells; an element that is not an array fails the cast.
        JSONArray importanceDataArray = JSONArray.fromObject(importanceDatas);
        String fileName = "variable_importance";

        try {

            List<List<String>> datas = new ArrayList<>();

            for (int i = 0; i < importanceDataArray.size(); i++) {
                JSONArray array = (JSONArray) importanceDataArray.get(i);
                List<String> data = new ArrayList<>();
                for (int j = 0; j < array.size(); j++) {
                    data.add(array.getString(j));
                }
                datas.add(data);
            }
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-disposition",
                    "attachment;filename=" + fileName + ".xls");
            request.setCharacterEncoding("UTF-8");
            exportImportance(datas, response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Writes each inner list as one sheet row, placing the string at position l in column l; every
     * cell gets its own bordered, vertically centred format, and the row height and each used
     * column's width are set as the cells are written.
     */
    private void exportImportance(List<List<String>> data, OutputStream os)
            throws Exception {
        WritableWorkbook book = null;
        try {
            book = Workbook.createWorkbook(os);
            WritableSheet sheet = book.createSheet("Sheet1", 0);
            CellView cellView = new CellView();
            cellView.setSize(3500);
            // index advances with r, so row r of data lands on sheet row r; empty data writes a
            // sheet with no cells.
            int endIndex = data.size();
            int index = 0;
            for (int r = 0; r < endIndex; r++) {
                List<String> colArr = data.get(r);
                int increment = 0;
                sheet.setRowView(index, 500, false);
                for (int l = 0; l < colArr.size(); l++) {
                    int newCol = l + increment;
                    String value = colArr.get(l);
                    WritableCell cell = new Label(newCol, index, value,
                            buildDefaultFormat());
                    sheet.addCell(cell);
                    sheet.setColumnView(newCol, cellView);
                }
                index++;
            }
            // write must come before close for the workbook bytes to reach the stream.
            book.write();
            book.close();
            // closed only on success: a failure leaves the response open for the caller's error status
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so the calling endpoint can set its error status.
            throw e;
        }
    }

    /**
     * 默认的格式
     *
     */
    private WritableCellFormat buildDefaultFormat() {
        // A WriteException while styling is only printed, and the format is returned with whatever
        // was applied before it.
        WritableCellFormat wc = new WritableCellFormat();
        try {
            wc.setBorder(Border.ALL, BorderLineStyle.THIN); // 边框
            wc.setVerticalAlignment(VerticalAlignment.CENTRE); // 对齐方式
        } catch (WriteException e) {
            e.printStackTrace();
        }
        return wc;
    }

    /**
     * kmeans-中心表导出
     */
    @RequestMapping(value = "downloadTables", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public void downloadCluster_center(HttpServletRequest request, HttpServletResponse response) {
        String clusterCenterTableDatas = request.getParameter("matrixdatas");
        // matrixdatas has the same array-of-arrays shape as importanceDatas; the client-supplied
        // fileName goes through IOUtils.encodeFileName before it enters the header.
        String fileName = request.getParameter("fileName");
        JSONArray clusterCenterTableArray = JSONArray.fromObject(clusterCenterTableDatas);
        try {
            List<List<String>> datas = new ArrayList<>();
            for (int i = 0; i < clusterCenterTableArray.size(); i++) {
                JSONArray array = (JSONArray) clusterCenterTableArray.get(i);
                List<String> data = new ArrayList<>();
                for (int j = 0; j < array.size(); j++) {
                    data.add(array.getString(j));
                }
                datas.add(data);
            }
            String attachement = IOUtils.encodeFileName(fileName, request);
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-disposition",
                    "attachment;" + attachement);
            request.setCharacterEncoding("UTF-8");
            // Rows past the first 50001 are dropped, e.g. 60000 parsed rows export as 50001;
            // subList is a view, so the full parsed list stays in memory.
            if (datas.size() > 50001) {
                datas = datas.subList(0, 50001);
            }
            exportImportance(datas, response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * 下载贝叶斯网络模型数据
     */
    @RequestMapping(value = "downloadBayesnetModeldata", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public void downloadBayesnetModeldata(HttpServletRequest request, HttpServletResponse response) {
        OutputStream os = null;
        String modelInfoXml = request.getParameter("modelInfoXml");
        Charset charset = StandardCharsets.UTF_8;
        try {
            os = response.getOutputStream();
            // reset after getOutputStream clears any earlier headers; the XML is encoded as UTF-8
            // to match the declared charset.
            response.reset();
            response.setHeader("Content-disposition", "attachment;filename=" + "bayesnetmodeldata.xml");
            response.setContentType("text/plain;charset=utf-8");
            // A missing modelInfoXml parameter makes getBytes throw NullPointerException, which
            // propagates because only IOException is caught.
            os.write(modelInfoXml.getBytes(charset));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
