/*
 * Turns imported rows, given as maps from source column name to value, into Organization, OrgUser
 * and UserInfo models, using a mapping read from import_mapping.xml at startup. initMapping fills
 * two tables: fieldMap links each source column to one or more local field keys (the FIELD_KEY_*
 * constants), and valueMap holds per-group code translations keyed by the VALUE_KEY_* group names.
 * Each parse method first calls createElementInfo to rename a row's columns to local keys. It then
 * reads the fields it needs and passes coded ones through mappingValue and the format helpers
 * before setting them on a new model. The list methods apply the single-row parser to each row in
 * order.
 */
package com.valdarex.tempo.organization.utils;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.UserInfo;
import com.valdarex.tempo.utils.XMLBaseUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Service;

/**
 * 导入数据的映射结构，用来转换本地字段到模型
 */
@Service
public class ImportMappingService {
    private Logger logger = Logger.getLogger(ImportMappingService.class);

    /**
     * XML映射结构的配置文件路径
     */
    private static final String IMPORT_CONFIG_PATH = "classpath:/META-INF/resources/import_mapping.xml";
    /**
     * 组织,只有一个
     */
    public static final String GROUP_KEY_ROOT = "mappings";

    /**
     * Names the child of the root element whose item elements define source-column to local-field
     * mappings, read by initFieldMap.
     */
    public static final String GROUP_KEY_FIELD = "field-mappings";

    /**
     * Names the child of the root element whose sub-elements are value groups keyed by element
     * name, read by initValueMap.
     */
    public static final String GROUP_KEY_VALUE = "value-mappings";

    //用户表中的列
    public static final String VALUE_KEY_USER_SEX = "user-sex";
    public static final String VALUE_KEY_USER_EDUCATION = "user-education";
    public static final String VALUE_KEY_USER_SAFE_LEVEL = "user-safe-level";
    public static final String VALUE_KEY_USER_STATUS = "user-status";

    //部门表中的列
    public static final String VALUE_KEY_DEPT_DLEVEL = "dept-dlevel";
    public static final String VALUE_KEY_DEPT_ABLE = "dept-able";


    public static final String FIELD_KEY_USER_ID = "user-id";
    public static final String FIELD_KEY_USER_USERNAME = "user-username";
    public static final String FIELD_KEY_USER_USERCODE = "user-usercode";
    /**
     * Same text as VALUE_KEY_USER_STATUS, but this one is looked up among the local field keys
     * produced from fieldMap, while the other names a group in valueMap.
     */
    public static final String FIELD_KEY_USER_STATUS = "user-status";
    public static final String FIELD_KEY_USER_DEPTCODE = "user-deptcode";
    public static final String FIELD_KEY_USER_WORKPHONE = "user-workPhone";
    public static final String FIELD_KEY_USER_SEX = "user-sex";
    public static final String FIELD_KEY_USER_BIRTHDAY = "user-birthday";
    public static final String FIELD_KEY_USER_ORDER = "user-order";
    public static final String FIELD_KEY_USER_MOVEPHONE = "user-movePhone";
    public static final String FIELD_KEY_USER_EDUCATIONBG = "user-educationbg";
    public static final String FIELD_KEY_USER_PASSWORD = "user-password";
    public static final String FIELD_KEY_USER_SAFELEVEL = "user-safelevel";

    public static final String FIELD_KEY_ORG_USER_ID = "orguser-id";
    public static final String FIELD_KEY_ORG_USER_CODE = "orguser-code";
    public static final String FIELD_KEY_ORG_USER_NAME = "orguser-name";

    public static final String FIELD_KEY_DEPT_ID = "dept-id";
    public static final String FIELD_KEY_DEPT_DEPTNAME = "dept-deptName";
    public static final String FIELD_KEY_DEPT_DEPTCODE = "dept-deptCode";
    public static final String FIELD_KEY_DEPT_SIMPLENAME = "dept-simpleName";
    public static final String FIELD_KEY_DEPT_DLEVEL = "dept-dLevel";
    public static final String FIELD_KEY_DEPT_DLEVELCODE = "dept-dLevelCode";
    public static final String FIELD_KEY_DEPT_REMARK = "dept-remark";
    public static final String FIELD_KEY_DEPT_IS_ABLE = "dept-is-able";
    public static final String FIELD_KEY_DEPT_PARENTCODE = "dept-parentCode";
    public static final String FIELD_KEY_DEPT_SORT = "dept-sort";


    /**
     * Source column name to the local field keys it feeds; one column may feed several keys, and a
     * column with no entry is ignored on import.
     */
    private Map<String, List<String>> fieldMap = new HashMap<>();

    /**
     * Group name to a table from source value to stored value; filled by initValueMap and read
     * only through mappingValue.
     */
    private Map<String, Map<String, String>> valueMap = new HashMap<>();

    private List<String> mappingField(String key) {
        return fieldMap.get(key);
    }

    /**
     * Returns null both when the group is unknown and when sValue has no entry, so untranslatable
     * codes reach the setters as null.
     */
    private String mappingValue(String key, String sValue) {
        Map<String, String> map = valueMap.get(key);
        if (map == null) {
            return null;
        }
        return map.get(sValue);
    }

    public List<Organization> parseDeptList(List<Map<String, Object>> datas) {
        List<Organization> orgList = new ArrayList<>();
        for (Map<String, Object> data : datas) {
            orgList.add(parseDept(data));
        }
        return orgList;
    }

    public List<OrgUser> parseOrgUserList(List<Map<String, Object>> datas) {
        List<OrgUser> orgList = new ArrayList<>();
        for (Map<String, Object> data : datas) {
            orgList.add(parseOrgUser(data));
        }
        return orgList;
    }

    public List<UserInfo> parseUserList(List<Map<String, Object>> datas) {
        List<UserInfo> orgList = new ArrayList<>();
        for (Map<String, Object> data : datas) {
            orgList.add(parseUserInfo(data));
        }
        return orgList;
    }

    /**
     * The parent code is stored as the parent id without any lookup. dLevel and isAble go through
     * their value groups, so a code missing from its group becomes null. A non-numeric sort value
     * makes formatBigDecimalValue throw NumberFormatException.
     */
    public Organization parseDept(Map<String, Object> bean) {
        Map<String, String> info = createElementInfo(bean);
        Organization org = new Organization();
        //部门id
        String idValue = info.get(FIELD_KEY_DEPT_ID);
        //部门name
        String nameValue = info.get(FIELD_KEY_DEPT_DEPTNAME);
        //部门code
        String codeValue = info.get(FIELD_KEY_DEPT_DEPTCODE);
        //部门级别
        String dlevelValue = info.get(FIELD_KEY_DEPT_DLEVEL);
        //部门是否可用
        String ableValue = info.get(FIELD_KEY_DEPT_IS_ABLE);
        //部门父级
        String parentcodeValue = info.get(FIELD_KEY_DEPT_PARENTCODE);
        //部门备注
        String remarkValue = info.get(FIELD_KEY_DEPT_REMARK);
        //部门简称
        String simplenameValue = info.get(FIELD_KEY_DEPT_SIMPLENAME);
        //部门序号
        String sortValue = info.get(FIELD_KEY_DEPT_SORT);


        org.setId(idValue);
        org.setName(nameValue);
        org.setDeptCode(codeValue);
        org.setdLevel(mappingValue(VALUE_KEY_DEPT_DLEVEL, dlevelValue));
        org.setIsAble(mappingValue(VALUE_KEY_DEPT_ABLE, ableValue));
        org.setParentId(parentcodeValue);
        org.setRemark(remarkValue);
        org.setSimpleName(simplenameValue);
        org.setSort(formatBigDecimalValue(sortValue));
        return org;
    }

    public OrgUser parseOrgUser(Map<String, Object> bean) {
        // createElementInfo writes every key a column maps to, so one row can fill orguser-* and
        // user-* keys at once, which is how the user-* fields below are found.
        Map<String, String> info = createElementInfo(bean);
        OrgUser orgUser = new OrgUser();
        //组织人员 id
        String idValue = info.get(FIELD_KEY_ORG_USER_ID);
        //组织人员 name
        String nameValue = info.get(FIELD_KEY_ORG_USER_NAME);
        //组织人员 code
        String codeValue = info.get(FIELD_KEY_ORG_USER_CODE);
        //用户性别
        String sexValue = info.get(FIELD_KEY_USER_SEX);
        //用户生日
        String birthdayValue = info.get(FIELD_KEY_USER_BIRTHDAY);
        //用户序号
        String orderValue = info.get(FIELD_KEY_USER_ORDER);
        //用户移动号码
        String movephoneValue = info.get(FIELD_KEY_USER_MOVEPHONE);
        //用户学历
        String educationbgValue = info.get(FIELD_KEY_USER_EDUCATIONBG);

        orgUser.setId(idValue);
        orgUser.setName(nameValue);
        orgUser.setCode(codeValue);
        // A birthday that is not in yyyy-MM-dd form gives null instead of an error.
        orgUser.setBirthday(formatDateValue(birthdayValue));
        // Education is translated first and then parsed as Integer: a source code mapped to 3
        // becomes 3, while a mapped text that is not a whole number throws NumberFormatException.
        orgUser.setEducation(formatIntegerValue(mappingValue(VALUE_KEY_USER_EDUCATION, educationbgValue)));
        orgUser.setHandPhoneNo(movephoneValue);
        orgUser.setSex(formatBigDecimalValue(mappingValue(VALUE_KEY_USER_SEX, sexValue)));
        orgUser.setSortNo(formatBigDecimalValue(orderValue));
        // Creation time is the moment of parsing, and every imported OrgUser is flagged as a
        // system user with value 1.
        orgUser.setCreatetime(new Date());
        orgUser.setSystemUser(formatBigDecimalValue("1"));

        return orgUser;
    }

    public UserInfo parseUserInfo(Map<String, Object> bean) {
        Map<String, String> info = createElementInfo(bean);
        UserInfo user = new UserInfo();
        //用户编号
        String idValue = info.get(FIELD_KEY_USER_ID);
        //用户名称
        String usernameValue = info.get(FIELD_KEY_USER_USERNAME);
        //用户编码
        String usercodeValue = info.get(FIELD_KEY_USER_USERCODE);
        //用户状态
        String statusValue = info.get(FIELD_KEY_USER_STATUS);

        //用户密码
        String passwordValue = info.get(FIELD_KEY_USER_PASSWORD);

        user.setId(idValue);
        user.setUserName(usernameValue);
        user.setUserCode(usercodeValue);
        // Status is translated through the user-status group and then parsed as BigDecimal, so an
        // unmapped status leaves it null.
        user.setStatus(formatBigDecimalValue(mappingValue(VALUE_KEY_USER_STATUS, statusValue)));

        // The password is copied exactly as it appears in the source row.
        user.setPassword(passwordValue);
        return user;
    }

    //格式化属性
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Synchronized because the shared SimpleDateFormat holds parse state and is not thread-safe.
     * Null or unparseable text yields null, and since the formatter is lenient by default,
     * out-of-range day or month parts roll over instead of failing.
     */
    private synchronized Date formatDateValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return dateFormatter.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Only null is passed through; empty or non-numeric text throws NumberFormatException from the
     * BigDecimal constructor.
     */
    private BigDecimal formatBigDecimalValue(String value) {
        if (value == null) {
            return null;
        }
        return new BigDecimal(value);
    }

    /**
     * As with the BigDecimal helper, only null is passed through; other non-integer text throws
     * NumberFormatException.
     */
    private Integer formatIntegerValue(String value) {
        if (value == null) {
            return null;
        }
        return Integer.parseInt(value);
    }

    /**
     * 批量生成对应的映射信息
     *
     * @param bean
     * @return
     */
    public Map<String, String> createElementInfo(Map<String, Object> bean) {
        // Unmapped columns are dropped, and if two columns map to the same local key, the one
        // iterated last in bean wins. Example: with A -> [user-username] and the row {A: 5, B: x}
        // where B is unmapped, the result is {user-username: "5"}, since values become text
        // through String.valueOf.
        Map<String, String> rst = new HashMap<>();
        for (Map.Entry<String, Object> item : bean.entrySet()) {
            //根据map中的key值遍历
            List<String> localFieldNames = mappingField(item.getKey());
            if (localFieldNames == null) {
                continue;
            }
            String value = item.getValue() == null ? null : String.valueOf(item.getValue());
            //将value存入map，key从config中取
            for (String name : localFieldNames) {
                rst.put(name, value);
            }
        }

        return rst;
    }

    /**
     * 初始化映射数据
     */
    @PostConstruct
    private void initMapping() {

        String xmlString;
        try {
            // Runs once after construction. Only IOException is handled: it is logged and the maps
            // stay empty, so every later parse leaves the mapped fields null.
            xmlString = XMLBaseUtils.readXMLFile(IMPORT_CONFIG_PATH);
            Document dom = XMLBaseUtils.string2Dom(xmlString);

            Element rootElement = dom.getRootElement();
            Element fieldgroup = rootElement.element(GROUP_KEY_FIELD);
            initFieldMap(fieldgroup);

            Element valuegroup = rootElement.element(GROUP_KEY_VALUE);
            initValueMap(valuegroup);
        } catch (IOException e) {
            logger.error("加载用户组织XML文件出现错误", e);
        }

    }

    /**
     * 初始化字段映射数据
     *
     * @param fieldElement
     */
    private void initFieldMap(Element fieldElement) {
        // Clearing first makes a repeated call replace the table rather than merge into it.
        fieldMap.clear();
        List content = fieldElement.elements("item");
        for (Object el : content) {
            Element item = (Element) el;
            // The value attribute names the source column, and the trimmed text names the local
            // field key. Repeated values append to the same list: two items with value A and texts
            // user-usercode and orguser-code give A -> [user-usercode, orguser-code].
            Attribute value = item.attribute("value");

            List<String> list = fieldMap.get(value.getValue());
            if (list == null) {
                list = new ArrayList<>();
                fieldMap.put(value.getValue(), list);
            }
            list.add(item.getTextTrim());
        }
    }

    /**
     * 初始化属性映射数据
     *
     * @param valueElement
     */
    private void initValueMap(Element valueElement) {
        valueMap.clear();

        List content = valueElement.elements();
        for (Object valueGroup : content) {
            Element valueGroupEl = (Element) valueGroup;
            Map<String, String> newMap = new HashMap<>();
            // The group's element name becomes the key that the VALUE_KEY_* constants are matched
            // against in mappingValue.
            valueMap.put(valueGroupEl.getName(), newMap);

            List elements = valueGroupEl.elements("item");
            for (Object el : elements) {
                Element item = (Element) el;
                Attribute value = item.attribute("value");
                if (value == null) {// 默认值，不做处理
                    continue;
                }

                // The roles are reversed from initFieldMap: the trimmed text is the source value
                // and the attribute is what gets stored. Text S with value 1 in group user-sex
                // makes mappingValue(user-sex, S) return 1.
                newMap.put(item.getTextTrim(), value.getValue());
            }
        }
    }

}
