/*
 * Spring MVC endpoints under "uploaddata" handle uploaded spreadsheet files and their upload
 * history. resolveFile and saveFile pass the multipart file to IFileDataService and turn the
 * checked exceptions they catch into a map with flag false and a message. saveFile also reads the
 * user from the session, parses the sheet configuration JSON and writes a data-management log
 * entry. The record endpoints pass request parameters straight to IUploadDataService for paging,
 * lookup and removal.
 */
package com.valdarex.tempo.uploaddata.controller;

import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bi.datasource.exception.ExcelResolveException;
import com.valdarex.tempo.designer.bi.datasource.exception.FileTypeNotSupportedException;
import com.valdarex.tempo.designer.bi.datasource.model.excel.ExcelMetaData;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.uploaddata.model.UploadDataRecord;
import com.valdarex.tempo.uploaddata.service.IFileDataService;
import com.valdarex.tempo.uploaddata.service.IUploadDataService;
import com.valdarex.tempo.uploaddata.service.impl.UploadDataService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

@Controller
@RequestMapping("uploaddata")
public class UploadDataController {
    public static Logger logger = Logger.getLogger(UploadDataService.class);
    @Autowired
    private IFileDataService dataservice;
    @Autowired
    private IPermissionService perService;
    
	@Autowired
	private IUploadDataService uploadDataService;

    /**
     * 文件解析
     *
     * @param param        参数
     * @param file         文件
     * @param resp         servlet响应
     * @return  解析后的数据，解析异常与正常处理方式不同
     */
    @RequestMapping(value = "/resolveFile", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> resolveFile(@RequestParam Map<String, Object> param, MultipartFile file,
                                HttpServletResponse resp) {
        Map<String, Object> result;
        try {
            // Only the three caught exception types are turned into a result map; any other
            // exception leaves this method.
            result = dataservice.resolveFile(param, file);
        } catch (FileTypeNotSupportedException e) {
            result = new HashMap<String, Object>();
            result.put("flag", false);
            // Unsupported file types get a fixed message instead of the exception text.
            result.put("msg", "不支持的文件类型");
        }catch (ExcelResolveException e){
            result = new HashMap<String, Object>();
            result.put("flag", false);
            result.put("msg", e.getMessage());
        } catch (IOException e) {
            result = new HashMap<String, Object>();
            result.put("flag", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    @RequestMapping(value = "/saveFile", method = RequestMethod.POST)
    @ResponseBody
    public Object saveFile(@RequestParam Map<String, Object> param, MultipartFile file, HttpServletRequest req, HttpServletResponse resp) {
        HttpSession session = req.getSession();
        // Reads the User stored under the session attribute "userInfo"; its id is passed to the
        // service as the uploader.
        User userInfo = (User) session.getAttribute("userInfo");

        String dscode = (String) param.get("dsId");
        String sheetConfigStr = (String) param.get("sheetConfigStr");
        // sheetConfigStr is JSON mapped onto ExcelMetaData; its type decides whether anything is
        // saved, and its name fills the log message.
        ExcelMetaData excelMetaData = (ExcelMetaData) JSONUtils.json2JavaBean(sheetConfigStr, ExcelMetaData.class);
        String type = excelMetaData.getType();

        Map<String, Object> result = new HashMap<String, Object>();
        // Only type "xlsx" is saved and logged; any other type returns the empty map with no flag
        // and writes no log.
        if ("xlsx".equals(type)) {
        	// The log status stays "0" unless the service result comes back without a flag.
        	String status = "0";
            try {
                result = dataservice.saveExcelFileToHive(dscode, excelMetaData, file,userInfo.getUserId());
                // A flag already set by the service is kept as it is; only an unset flag counts as
                // success, which sets flag true and status "1".
                if(result.get("flag") == null) {
                    result.put("flag", true);
                    status = "1";
                }
            } catch (FileTypeNotSupportedException e) {
                e.printStackTrace();
                // When the service throws, result is still the empty map created above, so it ends
                // up holding only msg and flag false.
                result.put("msg", e.getMessage());
                result.put("flag", false);
            } catch (ExcelResolveException e) {
                e.printStackTrace();
                result.put("msg", e.getMessage());
                result.put("flag", false);
            } catch (IOException e) {
                e.printStackTrace();
                result.put("msg", e.getMessage());
                result.put("flag", false);
            } catch (SQLException e) {
                e.printStackTrace();
                result.put("msg", e.getMessage());
                result.put("flag", false);
            } catch (OpenXML4JException e) {
                e.printStackTrace();
                result.put("msg", e.getMessage());
                result.put("flag", false);
            } catch (SAXException e) {
                e.printStackTrace();
                result.put("msg", e.getMessage());
                result.put("flag", false);
            }
    		// Logged after the try whether the save succeeded or failed; the i18n message has the
    		// sheet name filled in through Utils.replaceArray, and status records which outcome it
    		// was.
    		LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("dataview.upload_data_to_hive"),new Object[] {excelMetaData.getName()}),
    				                        null,
    				                        status,
    				                        "sysheader.data_manager_upload_data",
    				                        "0",0);
    		if(logM != null) {
                LogServiceFacade.noteDataManageLog(logM);
    		}			

        }
        return result;
    }
    
    /**
     * 分页列出用户上传数据的历史记录
     */
	@RequestMapping(value = "/listRecord", method = RequestMethod.POST)
	@ResponseBody
	public GridView listUploadDataRecord(@RequestParam Map<String, Object> param,
			HttpServletResponse resp, HttpServletRequest request) {
		
		// Paging values are read from the same request parameters that are passed on as filters.
		PageAble pa = PageAble.createPage(param);
		
		GridView listRecord = uploadDataService.listRecord(param, pa);
		
		return listRecord;
	}
	
	/**
	 * 删除上传 数据 的历史记录 
	 * @param param key为"id"
	 * @return {"success": true or false}
	 */
	@RequestMapping(value = "/removeRecord", method = RequestMethod.POST)
	@ResponseBody
	public Object removeUploadDataRecord(@RequestParam Map<String, Object> param,
			HttpServletResponse resp, HttpServletRequest request) {
		String id = (String) param.get("id");

		Map<String, Object> result = new HashMap<String, Object>();
		if(id != null) {
			int count = uploadDataService.removeRecordById(id);
			// Reports success only when at least one record was deleted, so an unknown id gives
			// false.
			result.put("success", count > 0);
		}else {
			// A missing id never reaches the service.
			result.put("success", false);
		}	
		return result;
	}
	
	/**
	 * 根据id获取上传历史记录
	 */
	@RequestMapping(value = "/findRecordById", method = RequestMethod.POST)
	@ResponseBody
	public UploadDataRecord findRecordById(@RequestParam Map<String, Object> param,
			HttpServletRequest request) {
		String id = (String) param.get("id");
		
		// The id is passed on even when it is absent from the request.
		return uploadDataService.findRecordById(id);
	}

}
