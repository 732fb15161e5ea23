/*
 * A Spring MVC controller under the "datasource" path that renders the data source pages and
 * answers JSON requests to save, test, list, fetch, enable, disable and delete data sources and
 * the single library data source, passing the work to IDataSourceService. Passwords arrive
 * encrypted and are decrypted with Des.strDec using the three key fields. A decrypted value equal
 * to mixPassword means the password was not edited. getDataSourceById and listDataSource return
 * clones with the password cleared, and getDataSourceLib returns mixPassword in its place. Saves,
 * single deletes and status changes each write a data-management log entry that records success or
 * failure.
 */
package com.valdarex.tempo.datasource.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.BeanToMapUtil;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.TempoCipher;
import com.valdarex.tempo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("datasource")
public class DataSourceController {
	public static Logger logger = Logger.getLogger(DataSourceController.class);
	@Autowired
	private IDataSourceService dataSourceService;

	/**
	 * Three keys passed together, in this order, to Des.strDec for every submitted password.
	 */
	private final static String KEY1 = "a1";
	private final static String KEY2 = "b1";
	private final static String KEY3 = "c1";
	/**
	 * Placeholder password: getDataSourceLib sends it instead of the real one, and a submitted
	 * password that decrypts to exactly this value is treated as not edited by both the save and
	 * test endpoints.
	 */
	private String mixPassword = "c373_e_e_4b9b86f873";

	@RequestMapping("{id}")
	public ModelAndView index(HttpServletRequest request, @PathVariable String id) {
		ModelAndView m = new ModelAndView();
		m.addObject("request", request);
		// Merged dictionary of the bi and datasource message sets, turned into a JSON string for
		// the view.
		Map<String, Object> i18ns = loadi18nPlugins(request);
		m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
		m.addObject("showDsCode", LoadProperties.getPro("tempo_visul_show_ds_code"));
		// Set to "1" only when the password provider property is present and not blank after
		// trimming; for example, a value of "  " gives "0".
		m.addObject("dynamicPassword", LoadProperties.getPro("tempo_datasource_pwd_privider_bean") != null
				&& LoadProperties.getPro("tempo_datasource_pwd_privider_bean").toString().trim().length() > 0 ? "1"
						: "0");
		// Only the literal id "index" maps to the main page; any other id is appended to
		// /datasource/view/, so "edit" renders /datasource/view/edit.
		if ("index".equals(id)) {
			m.setViewName("/datasource/index");
		} else {
			m.setViewName("/datasource/view/" + id);
		}
		return m;
	}

	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
		Map<String, Object> result = new HashMap<>();
		result.putAll(I18nUtils.listI18n(request, new String[] { "bi" }));
		// Added second, so a key present in both sets takes the datasource value.
		result.putAll(I18nUtils.listI18n(request, new String[] { "datasource" }));

		return result;
	}

	@RequestMapping("indexLib")
	public ModelAndView indexLib(HttpServletRequest request) {
		ModelAndView m = new ModelAndView();
		m.addObject("request", request);
		Map<String, Object> i18ns = loadi18nPlugins(request);
		m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
		m.setViewName("/datasource/index_library");
		return m;
	}

	/**
	 * Turns the optional isModel parameter into an Integer and returns null for null, blank or
	 * non-numeric input; "3" gives 3, but " 3" gives null because the trim is used only for the
	 * blank check and parseInt rejects the space.
	 */
	private static Integer changeIsModel(Object isModel) {
		if (isModel == null) {
			return null;
		}
		String isModelStr = String.valueOf(isModel);
		if (isModelStr.trim().isEmpty()) {
			return null;
		}

		try {
			return Integer.parseInt(isModelStr);
		} catch (NumberFormatException ef) {
			return null;
		}

	}

	/**
	 * 保存数据源
	 */
	@RequestMapping(value = "/saveDataSource", method = RequestMethod.POST)
	@ResponseBody
	public Object saveDataSource(@RequestParam Map<String, Object> param, HttpServletRequest request) {
		// classType is added to the same map that map2JavaBean converts, naming DataSourceModel as
		// the target of the cast that follows.
		param.put("classType", DataSourceModel.class.getName());

		DataSourceModel model = (DataSourceModel) BeanToMapUtil.map2JavaBean(param);

		// After decryption, the placeholder value is passed on as null rather than saved as the
		// placeholder text; any other value replaces the encrypted one.
		String inputPass = Des.strDec(model.getPassword(), KEY1, KEY2, KEY3);
		if (mixPassword.equals(inputPass)) {
			model.setPassword(null);
		} else {
			model.setPassword(inputPass);
		}

		// Parsed directly and outside the try block, so a missing or non-numeric isSource
		// parameter ends the request with an exception instead of a status map.
		model.setIsSource(Integer.parseInt(param.get("isSource").toString()));
		model.setIsModel(changeIsModel(param.get("isModel")));

		// 名称、描述、编码防止脚本注入
		String name = model.getName();
		// Name, description and code are each passed through Utils.cleanXss and then trimmed; null
		// fields are left as they are.
		if (name != null) {
			name = Utils.cleanXss(name);
			model.setName(name.trim());
		}
		String desc = model.getDescription();
		if (desc != null) {
			desc = Utils.cleanXss(desc);
			model.setDescription(desc.trim());
		}
		String sourceCode = model.getSourceCode();
		if (sourceCode != null) {
			sourceCode = Utils.cleanXss(sourceCode);
			model.setSourceCode(sourceCode.trim());
		}
		// 查询登陆用户信息
		if (model.getId() == null || model.getId().isEmpty()) {
			User user = (User) request.getSession().getAttribute("userInfo");
			if (user != null) {
				model.setCreateUser(user.getId());
			}
		}
		// When a session tenancy is present, its id is stamped on the model for both inserts and
		// updates.
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		if (te != null) {
			String tenantId = te.getId();
			model.setTenantId(tenantId);
		}

		// Replaced by the service result; if the call throws, this fresh map gets status
		// "exception" and the exception message instead.
		Map map = new HashMap();

		try {
			map = dataSourceService.saveDataSource(model);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			map.put("status", "exception");
			map.put("msg", e.getMessage());
		}
		// type comes from the service result. "1" logs an insert with datasource_tip1 and operator
		// "0", and any other non-empty value logs an update with datasource_tip2 and operator "2".
		// The exception path has no type, so nothing is logged then.
		String type = (String) map.get("type");
		if (type != null && !"".equals(type)) {
			String operator = "1".equals(type) ? "新增" : "更新";
			String message = null;
			if ("1".equals(type)) {
				message = Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.datasource_tip1"),
						new Object[] { model.getName() });
			} else {
				message = Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.datasource_tip2"),
						new Object[] { model.getName() });
			}

			String status = (String) map.get("status");
			String flag = "success".equals(status) ? "成功" : "失败";
			// The log status is "1" only when the service returned status "success".
			String logStatus = ("success").equals(status) ? "1" : "0";
			String logOperator = "1".equals(type) ? "0" : "2";
			LogServiceFacade.noteDataManageLog(new LogMessage(message, logOperator, logStatus,
					"logmanagement.funcmodule_datasourcemanage", 0));
		}
		return map;
	}

	/**
	 * 删除数据源
	 * 
	 * @param ds
	 * @return
	 */
	@RequestMapping(value = "/deleteDataSource", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteDataSource(DataSourceModel ds) {
		boolean flag = false;
		String msg = "";
		try {
			// On an exception, flag stays false and msg carries the exception message.
			flag = dataSourceService.deleteDataSource(ds);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			msg = e.getMessage();
		}
		Map map = new HashMap();

		// Here status is a boolean, unlike the string statuses returned by saveDataSource and
		// deleteDataSourceById.
		map.put("status", flag);
		map.put("msg", msg);

		String info = flag ? "成功" : "失败";
		String status = flag ? "1" : "0";
		// The log entry is written whether or not the delete succeeded, with operator "1" and the
		// name from the bound model.
		LogServiceFacade.noteDataManageLog(new LogMessage(
				Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.datasource_tip3"),
						new Object[] { ds.getName() }),
				"1", status, "logmanagement.funcmodule_datasourcemanage", 0));
		return map;
	}

	@RequestMapping(value = "/deleteDataSourceById", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteDataSourceById(String dataSourceId) {
		Map<String, String> result = new HashMap<String, String>();

		try {
			// The service's map replaces the local one; the local map gets status "exception" only
			// when the call throws.
			result = dataSourceService.deleteDataSource(dataSourceId);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			result.put("status", "exception");
			result.put("msg", e.getMessage());
		}
		String status = result.get("status");
		String info = "success".equals(status) ? "成功" : "失败";
		String logStatus = ("success").equals(status) ? "1" : "0";
		// Logged with datasource_tip4 and no name argument; the status is "1" only for "success".
		LogServiceFacade.noteDataManageLog(
				new LogMessage(I18nUtils.getSystemMessage("logmanagement.datasource_tip4"), "1", logStatus,
						"logmanagement.funcmodule_datasourcemanage", 0));
		return result;
	}

	/**
	 * 获取新增的数据源名称
	 * 
	 * @return
	 */
	@RequestMapping(value = "/createNewName", method = RequestMethod.POST)
	@ResponseBody
	public Object createNewDataSourceName(String pregix) {
		String newName = null;
		try {
			// The response map is empty when the service returns null or throws.
			newName = dataSourceService.createNewDataSourceName(pregix);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
		}
		Map map = new HashMap();
		if (newName != null) {
			map.put("newName", newName);
		}
		return map;
	}

	/**
	 * 测试数据源是否可用
	 * 
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/testDataSource", method = RequestMethod.POST)
	@ResponseBody
	public Map testDataSource(@RequestParam Map<String, Object> param) {
		param.put("classType", DataSourceModel.class.getName());

		DataSourceModel model = (DataSourceModel) BeanToMapUtil.map2JavaBean(param);

		String inputPass = Des.strDec(model.getPassword(), KEY1, KEY2, KEY3);
		// When the placeholder comes back, the test uses the stored password of the record with
		// the submitted id, deciphered by TempoCipher.otherPwdDecipher, so other edits can be
		// tested without typing the password again.
		if (mixPassword.equals(inputPass)) {
			model.setPassword(
					TempoCipher.otherPwdDecipher(dataSourceService.getDataSourceById(model.getId()).getPassword()));
		} else {
			model.setPassword(inputPass);
		}

		// 名称、描述、编码防止脚本注入
		String name = model.getName();
		if (name != null) {
			name = Utils.cleanXss(name);
			model.setName(name.trim());
		}
		String desc = model.getDescription();
		if (desc != null) {
			desc = Utils.cleanXss(desc);
			model.setDescription(desc.trim());
		}
		String sourceCode = model.getSourceCode();
		if (sourceCode != null) {
			sourceCode = Utils.cleanXss(sourceCode);
			model.setSourceCode(sourceCode.trim());
		}
		boolean flag = false;
		// This default message is kept when testConnetion returns false without throwing; an
		// exception replaces it with the exception message.
		String msg = "无法创建连接，请检查数据源配置信息";
		try {
			flag = dataSourceService.testConnetion(model);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
			msg = e.getMessage();
		}
		Map map = new HashMap();
		map.put("status", flag);
		map.put("msg", msg);
		return map;
	}

	/**
	 * 根据数据源id获取数据源
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/getDataSourceById", method = RequestMethod.POST)
	@ResponseBody
	public DataSourceModel getDataSourceById(@RequestParam String id) {
		DataSourceModel gv = null;
		try {
			// The password is cleared on the clone, not on the instance the service returned; any
			// exception, including one from a null service result, gives a null response body.
			gv = dataSourceService.getDataSourceById(id).clone();
			gv.setPassword(null);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
		}
		return gv;
	}

	/**
	 * 获取数据源的列表
	 * 
	 * @param params
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/listDataSource", method = RequestMethod.POST)
	@ResponseBody
	public GridView listDataSource(@RequestParam Map params, HttpServletRequest request) {
		GridView gv = null;
		try {
			// The session tenancy id is added to the query parameters only when a tenancy is
			// present.
			Tenancy te = TenancyUtil.getSessionTenancy(request);
			if (te != null) {
				String tenantId = te.getId();
				params.put("tenantId", tenantId);
			}
			gv = dataSourceService.findDataSourceByPage(params);
			List<DataSourceModel> models = gv.getRows();
			List<DataSourceModel> ms = new ArrayList<>(models.size());
			// Each row is cloned; dynimicPwd is true when the stored password is blank, such as
			// null or "", and then the clone's password is cleared. Any exception returns null.
			for (DataSourceModel m : models) {
				DataSourceModel dm = m.clone();
				dm.setDynimicPwd(StringUtils.isBlank(dm.getPassword()));
				dm.setPassword(null);
				ms.add(dm);
			}
			gv.setRows(ms);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
		}
		return gv;
	}

	/**
	 * 批量启用/禁用数据源
	 * 
	 * @param status
	 * @param dataSourceIds
	 * @return
	 */
	@RequestMapping(value = "/updateDataSourceStatus", method = RequestMethod.POST)
	@ResponseBody
	public Object updateDataSourceStatus(String status, @RequestJsonParam List<String> dataSourceIds) {
		boolean flag = false;
		String msg = "";
		try {
			flag = dataSourceService.updateDataSourceStatus(status, dataSourceIds);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			flag = false;
			msg = e.getMessage();
		}
		Map map = new HashMap();
		map.put("status", flag);
		map.put("msg", msg);
		String stu = ("1").equals(status) ? "禁用" : "启用";
		// Success logs datasource_tip5 with status "1" and failure logs datasource_tip6 with
		// status "0", both with operator "2".
		if (flag) {
			LogServiceFacade.noteDataManageLog(
					new LogMessage(I18nUtils.getSystemMessage("logmanagement.datasource_tip5"), "2", "1",
							"logmanagement.funcmodule_datasourcemanage", 0));
		} else {
			LogServiceFacade.noteDataManageLog(
					new LogMessage(I18nUtils.getSystemMessage("logmanagement.datasource_tip6"), "2", "0",
							"logmanagement.funcmodule_datasourcemanage", 0));
		}

		return map;
	}

	/**
	 * 根据id批量删除数据源
	 * 
	 * @param dataSourceIds
	 * @return
	 */
	@RequestMapping(value = "/deleteDataSourceByIds", method = RequestMethod.POST)
	@ResponseBody
	public Object deleteDataSourceByIds(@RequestJsonParam List<String> dataSourceIds) {
		boolean flag = false;
		String msg = "";
		try {
			// Unlike the single deletes, this batch delete writes no log entry.
			flag = dataSourceService.deleteDataSource(dataSourceIds);
		} catch (Exception e) {
			logger.error(e.getCause());
			e.printStackTrace();
			msg = e.getMessage();
		}
		Map map = new HashMap();
		map.put("status", flag);
		map.put("msg", msg);
		return map;
	}

	/**
	 * 获取数据源类型配置
	 * 
	 * @return
	 */
	@RequestMapping(value = "/getTypesConfig", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> getTypesConfig() {
		return dataSourceService.getTypesConfig();
	}

	@RequestMapping(value = "/saveDataSourceLib", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveDataSourceLib(DataSourceModel dataSource) {
		// The placeholder means the library password was not edited, so the stored library
		// password is copied in; otherwise the decrypted input is saved.
		String inputPass = Des.strDec(dataSource.getPassword(), KEY1, KEY2, KEY3);
		if (mixPassword.equals(inputPass)) {
			DataSourceModel m = dataSourceService.getLibrary();
			dataSource.setPassword(m.getPassword());
		} else {
			dataSource.setPassword(inputPass);
		}
		return dataSourceService.saveLibrary(dataSource);
	}

	@RequestMapping(value = "/hasDsType", method = RequestMethod.POST)
	@ResponseBody
	public boolean hasDsType(@RequestParam String dsType) {
		return dataSourceService.hasDsType(dsType);
	}

	@RequestMapping(value = "/getDataSourceLib", method = RequestMethod.POST)
	@ResponseBody
	public DataSourceModel getDataSourceLib() {
		// Returns null when there is no library; otherwise it returns a clone whose password is
		// mixPassword, which saveDataSourceLib recognizes after decryption.
		DataSourceModel m = dataSourceService.getLibrary();
		if (m == null) {
			return m;
		}
		DataSourceModel s = m.clone();
		s.setPassword(mixPassword);
		return s;
	}
}
