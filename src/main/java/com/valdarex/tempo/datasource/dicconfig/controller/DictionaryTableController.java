/*
 * Spring MVC controller under /dictable that manages dictionary table configs, each pairing a data
 * source with a dictionary SQL. The list endpoints put the session tenancy into the query
 * parameters, and save stamps the tenant, creator and creation time on new records. The save,
 * update, name-check and delete endpoints report "status" as the strings "true"/"false" with an
 * optional "msg". The SQL endpoints instead return the service's result map, whose Boolean "flag"
 * the preview validation overwrites on failure. Delete is refused while any dictionary mapping
 * still refers to one of the given configs.
 */
package com.valdarex.tempo.datasource.dicconfig.controller;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryMapping;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryTableConfig;
import com.valdarex.tempo.datasource.dicconfig.service.IDictionaryMappingService;
import com.valdarex.tempo.datasource.dicconfig.service.IDictionaryTableConfigService;
import com.valdarex.tempo.datasource.dicconfig.utils.DictionaryUtils;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.Utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/dictable")
public class DictionaryTableController {
    @Autowired
    private IDictionaryTableConfigService dictionaryTableConfigService;
    @Autowired
    private IDictionaryMappingService dictionaryMappingService;
    @Autowired
    private IDataSourceService dataSourceService;
    /**
     * The five column names every dictionary SQL result must expose; excuteSql rejects a query
     * whose column list lacks any of them.
     */
    private static String[] DICCOLNAMES = {"DICPROFILE", "DICTYPECODE", "DICTYPENAME", "DICKEY", "DICVALUE"};

    /**
     * Picks the view from the path: the id "index" maps to /dictable/index, and any other id, e.g.
     * "edit", maps to /dictable/view/edit. The page also gets the request and the "dictable" i18n
     * messages.
     */
    @RequestMapping("/view/{id}")
    public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        String url = "/dictable/view/" + id;
        if ("index".equals(id)) {
            url = "/dictable/index";
        }
        m.addObject("request", request);
        Map<String, Object> pluginI18n = loadi18nPlugins(request);
        // The messages are serialized to a JSON string so the view can embed them as-is.
        m.addObject("i18ndict", JSONObject.fromObject(pluginI18n).toString());
        m.setViewName(url);
        return m;
    }

    /**
     * Paged listing for the grid; exceptions are printed and rethrown wrapped, so the client gets
     * an error rather than a null grid.
     */
    @RequestMapping(value = "/list", method = {RequestMethod.POST})
    @ResponseBody
    public GridView list(@RequestParam Map params, HttpServletRequest request) {
        GridView gv = null;
        try {
            Tenancy te = TenancyUtil.getSessionTenancy(request);
            // Without a session tenancy the params pass through unscoped.
            if (te != null) {
                params.put("tenancy", te);
            }
            gv = dictionaryTableConfigService.list(params);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return gv;
    }

    /**
     * Unpaged variant of list with the same tenancy scoping; exceptions propagate unwrapped.
     */
    @RequestMapping(value = "/listAll", method = {RequestMethod.POST})
    @ResponseBody
    public List<DictionaryTableConfig> listAll(@RequestParam Map params, HttpServletRequest request) {
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        if (te != null) {
            params.put("tenancy", te);
        }
        return dictionaryTableConfigService.listAll(params);
    }

    /**
     * Builds a new config from the request's dsId, dicTableName and dicSql, resolving dsId to a
     * data source entity. It assigns a fresh UUID, the current time and the creator read from the
     * session attributes "userid" and "username". Any exception yields status "false" with the
     * exception message.
     */
    @RequestMapping(value = "/save", method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> save(@RequestParam Map params, HttpServletRequest request) {
        Map<String, Object> map = new HashMap();
        try {
            Tenancy te = TenancyUtil.getSessionTenancy(request);
            String dsId = (String) params.get("dsId");
            String dicTableName = (String) params.get("dicTableName");
            String sql = (String) params.get("dicSql");
            String tenantId = null;
            if (te != null) {
                tenantId = te.getId();
            }
            DictionaryTableConfig dtc = new DictionaryTableConfig();
            dtc.setDicTableName(dicTableName);
            dtc.setDicSql(sql);
            DataSourceModel ds = dataSourceService.getDataSourceById(dsId);
            dtc.setDsId(ds);
            // getSession() creates a session if none exists, so session is null only when request
            // itself is null.
            HttpSession session = request == null ? null : request.getSession();
            String userid = null;
            if (session != null && session.getAttribute("userid") != null) {
                userid = (String) session.getAttribute("userid");
            }
            String userName = null;
            if (session != null && session.getAttribute("username") != null) {
                userName = (String) session.getAttribute("username");
            }
            dtc.setId(IDGenerator.getUUID());
            dtc.setCreatetime(new Date());
            dtc.setCreateUserId(userid);
            dtc.setCreateUserName(userName);
            // The tenant id is set only when a tenancy was found, otherwise the entity keeps its
            // default.
            if (tenantId != null) {
                dtc.setTenantId(tenantId);
            }
            dictionaryTableConfigService.save(dtc);
            map.put("status", "true");
        } catch (Exception e) {
            e.printStackTrace();
            map.put("status", "false");
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * Overwrites only the name, SQL and data source of the stored record. Id, creator, creation
     * time and tenant stay as saved. An unknown id gives status "false" with a not-found message.
     */
    @RequestMapping(value = "/update", method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> update(@RequestParam Map params, HttpServletRequest request) {
        Map<String, Object> map = new HashMap();
        try {
            String id = (String) params.get("id");
            String dsId = (String) params.get("dsId");
            String dicTableName = (String) params.get("dicTableName");
            String sql = (String) params.get("dicSql");
            DictionaryTableConfig dtc = dictionaryTableConfigService.getById(id);
            if (dtc != null) {
                DataSourceModel ds = dataSourceService.getDataSourceById(dsId);
                dtc.setDicTableName(dicTableName);
                dtc.setDicSql(sql);
                dtc.setDsId(ds);
                dictionaryTableConfigService.update(dtc);
                map.put("status", "true");
            } else {
                map.put("status", "false");
                map.put("msg", I18nUtils.getMessage("dictable.records_not_found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            map.put("status", "false");
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * Status "true" means the name is free. "false" means it is taken or the check failed, and msg
     * tells which. The edited record's id and the tenant id go to the service along with the name.
     */
    @RequestMapping(value = "/isNameExist", method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> isNameExist(@RequestParam Map params, HttpServletRequest request) {
        Map<String, Object> map = new HashMap();
        String id = (String) params.get("id");
        String dicTableName = (String) params.get("dicTableName");
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        String tenantId = null;
        if (te != null) {
            tenantId = te.getId();
        }
        try {
            // Unboxed directly below, so the service must return a non-null Boolean.
            Boolean isNameExist = dictionaryTableConfigService.isExistName(dicTableName, id, tenantId);
            if (isNameExist.booleanValue()) {
                map.put("status", "false");
                map.put("msg", I18nUtils.getMessage("dictable.name_exists"));
            } else {
                map.put("status", "true");
            }
        } catch (Exception e) {
            e.printStackTrace();
            map.put("status", "false");
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * ids is comma-separated, e.g. "a1,b2" becomes ["a1","b2"]. If any mapping refers to any of
     * them, nothing is deleted.
     */
    @RequestMapping(value = "/deleteByIds", method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> deleteByIds(@RequestParam String ids) {
        Map<String, Object> map = new HashMap();
        try {
            String[] idsArray = ids.split(",");
            List<DictionaryMapping> dicTableConfig = dictionaryMappingService.getByDicTableConfig(Arrays.asList(idsArray));
            // A null or empty list means no mapping uses these configs, so all of them are deleted
            // together.
            if ((dicTableConfig == null) || (dicTableConfig.size() <= 0)) {
                dictionaryTableConfigService.deleteByIds(idsArray);
            } else {
                map.put("status", "false");
                map.put("msg", I18nUtils.getMessage("dictable.dictable_delete_tip"));
                return map;
            }
            map.put("status", "true");
        } catch (Exception e) {
            e.printStackTrace();
            map.put("status", "false");
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * Previews the submitted SQL as rows 1 to 50 through the service, then validates it as a
     * dictionary source. Each check that fails sets flag false with a message and returns early. A
     * result the service already marked as failed is returned untouched.
     */
    @RequestMapping(value = "/excuteSql", method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> excuteSql(@RequestParam Map<String, Object> param) {
        param.put("start", Integer.valueOf(1));
        param.put("end", Integer.valueOf(50));
        Map<String, Object> result = dictionaryTableConfigService.excuteSql(param);
        if (((Boolean) result.get("flag")).booleanValue()) {
            String[] colNames = (String[]) result.get("colNames");
            String dicColName = null;
            // 代码字典SQL视图中必须包含字典标识、代码和名称等字段
            for (int i = 0; i < DICCOLNAMES.length; i++) {
                dicColName = DICCOLNAMES[i];
                // The first missing column ends the check; "#" in the message becomes its name,
                // e.g. "DICKEY".
                if (!ArrayUtils.contains(colNames, dicColName)) {
                    result.put("flag", Boolean.valueOf(false));
                    result.put("msg", I18nUtils.getMessage("dictable.col_not_include").replace("#", dicColName));
                    return result;
                }
            }
            TempoDataGrid grid = (TempoDataGrid) result.get("gridData");
            // A query returning no rows is rejected.
            if (grid.getRowCount() == 0) {
                result.put("flag", Boolean.valueOf(false));
                result.put("msg", I18nUtils.getMessage("dictable.dictable_rows_is_zero_tip"));
                return result;
            }
            // Only the first row is type-checked; a null value also fails, since null is not an
            // instanceof String.
            Map<String, Object> row = (Map) grid.get(0);
            String[] cols = {"DICPROFILE", "DICTYPECODE"};
            for (int i = 0; i < cols.length; i++) {
                Object object = row.get(cols[i]);
                if (!(object instanceof String)) {
                    result.put("flag", Boolean.valueOf(false));
                    // 字典SQL视图中该字段必须为字符串
                    result.put("msg", Utils.replaceArray(I18nUtils.getMessage("dictable.dictable_col_string_tip"), new Object[]{cols[i]}));
                    return result;
                }
            }
            String sql = (String) param.get("sql");
            // Wraps the SQL as a subquery to count every row, e.g. "select a from t" becomes
            // "select count(1) DIC_COUNT from (select a from t) t_t".
            String countsql = "select count(1) DIC_COUNT from (" + sql + ") t_t";
            // The caller's param map is reused: start is cleared and sql replaced, while end stays
            // 50 and the data source keys are kept.
            param.put("start", null);
            param.put("sql", countsql);
            Map<String, Object> countRes = dictionaryTableConfigService.excuteSql(param);
            // If the count query itself fails, the preview result is returned with its flag still
            // true.
            if (((Boolean) countRes.get("flag")).booleanValue()) {
                String[] countColNames = (String[]) countRes.get("colNames");
                String colName = countColNames[0];
                TempoDataGrid gridData = (TempoDataGrid) countRes.get("gridData");
                if (gridData.size() > 0) {
                    // The count is read from the first column of the first row via toString, e.g.
                    // "1200" gives 1200. A count equal to the limit still passes; only a larger
                    // count is rejected with the limit inserted into the message.
                    long count = Long.parseLong(((TreeMap) gridData.get(0)).get(colName).toString());
                    int limit = DictionaryUtils.getDicTableRowsLimit();
                    if (count > limit) {
                        result.put("flag", Boolean.valueOf(false));
                        // 当前数据行数超出最大限制[#]
                        result.put("msg", I18nUtils.getMessage("dictable.dictable_rows_exceed_max_size").replace("#", limit + ""));
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Previews a stored config as rows 1 to 15, passing its SQL and its data source's id as
     * "dataSourceCode". An unknown id gives flag false with a not-found message.
     */
    @RequestMapping(value = "/viewData", method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> viewData(@RequestParam String id) {
        Map<String, Object> param = new HashMap();
        DictionaryTableConfig dtc = dictionaryTableConfigService.getById(id);
        if (dtc == null) {
            param.put("flag", Boolean.valueOf(false));
            param.put("msg", I18nUtils.getMessage("dictable.records_not_found"));
            return param;
        }
        param.put("sql", dtc.getDicSql());
        param.put("dataSourceCode", dtc.getDsId().getId());
        param.put("start", Integer.valueOf(1));
        param.put("end", Integer.valueOf(15));
        return dictionaryTableConfigService.excuteSql(param);
    }

    /**
     * Collects the message entries of the "dictable" group for the request.
     */
    private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[]{"dictable"});
        return i18ns;
    }
}
