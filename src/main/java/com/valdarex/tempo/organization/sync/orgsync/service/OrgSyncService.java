/*
 * Synchronises an organisation tree from an XML string into the stored organisations. The flow
 * reads tag-to-path and value mappings from sync configuration of type "1", parses the XML, and
 * finds the root organisation the data belongs to. buildOrgsData turns each child element into an
 * Organization keyed by department code. buildOrgSet reorders them parents-first and drops entries
 * it cannot reach. sync then edits, moves or creates each one under that root, writing failures to
 * the sync error log and returning "1" only when it gets through the whole batch.
 */
package com.valdarex.tempo.organization.sync.orgsync.service;

import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.sync.orgsync.IOrgSyncService;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigErrorLogService;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigService;
import com.valdarex.tempo.organization.sync.util.SyncUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 组织同步服务实现类
 */
@Service
public class OrgSyncService implements IOrgSyncService {

    /**
     * 日志
     */
    private static final Logger LOG = Logger.getLogger(OrgSyncService.class);

    /**
     * Source of the mapping configuration; only listByType("1") is called on it here.
     */
    @Autowired
    private ISyncConfigService syncConfigService;

    /**
     * Every rejected input, skipped record and failed edit is written here, so a partial sync
     * leaves a log entry per problem rather than failing the call.
     */
    @Autowired
    private ISyncConfigErrorLogService syncConfigErrorLogService;

    /**
     * Reads, edits and creates the stored organisations; every lookup in sync is scoped by the
     * root organisation's dLevelCode.
     */
    @Autowired
    private IOrgService orgService;

    /**
     * @param orgInfo
     * @Description:同步的组织机构信息
     * @Return: java.lang.String
     */
    @Override
    public String sync(String orgInfo) {
        // Callers tell success from failure by comparing the result with "1", so each early exit
        // returns the message text instead.
        if (orgInfo == null || "".equals(orgInfo)) {
            String msg = "组织同步：同步失败，组织机构信息为空";
            syncConfigErrorLogService.createErrorLog(msg, "1");
            return msg;
        }
        //获得映射列表
        List<SyncConfigInfo> list = syncConfigService.listByType("1");
        // The outer map is read only through the keys "codepathmapping" and "codevaluemapping";
        // the first gives the XML path per field, the second the stored value per enumerated code.
        Map<String, Map<String, String>> map = SyncUtils.getMappings(list);
        Map<String, String> codePathMapping = map.get("codepathmapping");
        Map<String, String> codeValueMapping = map.get("codevaluemapping");
        // Parse errors and any runtime error from the services below end up in the catch, which
        // turns them into a returned message.
        try {
            //将xml格式的字符串解析为xml的Document对象
            Document doc = parseXml(orgInfo);
            //查询所有根组织
            List<Organization> orgList = orgService.getRootOrgs();
            //查询根节点组织
            Organization rootOrg = SyncUtils.getRootOrg(doc, codePathMapping, orgList);
            // Without a matching root organisation no lookup can be scoped, so the whole batch is
            // rejected.
            if (rootOrg == null) {
                String msg = "组织同步：同步失败，所属根组织不存在";
                syncConfigErrorLogService.createErrorLog(msg, "2");
                return msg;
            }
            List<Organization> orgs = this.buildOrgsData(codePathMapping, codeValueMapping, doc);
            //没有可同步的数据
            if (orgs.size() <= 0) {
                String msg = "组织同步：同步完成，没有可同步数据";
                syncConfigErrorLogService.createErrorLog(msg, "1");
                return msg;
            }

            //进行数据验证
            int oriSize = orgs.size();
            // buildOrgSet only keeps records reachable from a parent code that is not itself in
            // the batch. Records that form a loop are unreachable and drop out, so a smaller list
            // is taken as proof of a cycle.
            orgs = this.buildOrgSet(orgs);
            int nowSize = orgs.size();
            if (nowSize < oriSize) {
                String msg = "组织同步：同步失败，数据中存在循环引用(如A的父级组织是B,B的父级组织为A)";
                syncConfigErrorLogService.createErrorLog(msg, "1");
                return msg;
            }

            // The list is ordered parents before children, so a parent created earlier in this
            // loop is found by the child's getByCodeAndDlc lookup.
            for (Organization org : orgs) {
                //判断机构信息
                List<Organization> currentOrgs = orgService.getByCodeAndDlc(org.getDeptCode(), rootOrg.getdLevelCode());
                if (currentOrgs != null && currentOrgs.size() > 0) {
                    //更新操作,查询修改前的父级组织
                    Organization parentOrg = orgService.getOrgById(currentOrgs.get(0).getParentId());
                    Organization currentOrg = currentOrgs.get(0);
                    // At this point org.getParentId() still holds the parent's department code
                    // from the XML, so it is compared with the stored parent's code, not its id.
                    if (parentOrg.getDeptCode().equals(org.getParentId())) {
                        //父级组织未变化，直接进行更新操作
                        currentOrg.setName(org.getName());
                        currentOrg.setSimpleName(org.getSimpleName());
                        currentOrg.setSort(org.getSort());
                        boolean isOK = orgService.edit(currentOrg);
                        if (!isOK) {
                            String msg = "组织同步：[" + currentOrg.getName() + "]更新时失败";
                            syncConfigErrorLogService.createErrorLog(msg, "1");
                        }
                    } else {
                        //判断父级组织是否存在，不存在，记录错误信息，继续执行其他的数据
                        List<Organization> parentOrgs = orgService.getByCodeAndDlc(org.getParentId(), rootOrg.getdLevelCode());
                        if (parentOrgs != null && parentOrgs.size() > 0) {
                            Organization targetParentOrgs = parentOrgs.get(0);
                            //1.判断父级组织类型是组织还是机构，如果是组织，则不允许修改
                            if ("1".equals(targetParentOrgs.getdLevel()) && "0".equals(org.getdLevel())) {
                                //如果父级是组织而当前是机构，则记录错误信息
                                String msg = "组织同步：[" + org.getName() + "]移动失败,机构的所属组织必须为机构";
                                syncConfigErrorLogService.createErrorLog(msg, "1");
                                continue;
                            }
                            //2.更新当前组织的父级组织信息
                            //现更新当前的信息
                            String oldDLevel = currentOrg.getdLevelCode();
                            currentOrg.setName(org.getName());
                            currentOrg.setSimpleName(org.getSimpleName());
                            currentOrg.setSort(org.getSort());
                            currentOrg.setParentId(targetParentOrgs.getId());
                            currentOrg.setdLevelCode(orgService.getdLevelCode(targetParentOrgs.getId()));
                            boolean isOK = orgService.edit(currentOrg);
                            //再更新当前组织下所有子组织
                            if (isOK) {
                                // The current organisation is excluded inside the loop by id, in
                                // case it is part of the returned list.
                                List<Organization> selectChildrens = orgService.queryAllChildren(currentOrg.getId());
                                if (selectChildrens.size() > 0) {
                                    //更新当前的code值
                                    String selectDlevelCode = "";
                                    selectDlevelCode = currentOrg.getdLevelCode();
                                    //更新所有的子元素的父级组织的码值
                                    for (Organization orgItem : selectChildrens) {
                                        if (!currentOrg.getId().equals(orgItem.getId())) {
                                            String currDlevelCode = orgItem.getdLevelCode();
                                            // Rebuilds each descendant's code by replacing the old
                                            // prefix with the moved organisation's new code. For
                                            // example, with old code "001002" of length 6 and
                                            // child code "001002003", the suffix "003" is appended
                                            // to the new code.
                                            int oldCodeLength = oldDLevel.length();
                                            currDlevelCode = currDlevelCode.substring(oldCodeLength);
                                            String newDlevelCode = selectDlevelCode + currDlevelCode;
                                            orgItem.setdLevelCode(newDlevelCode);
                                            boolean isChildOK = orgService.edit(orgItem);
                                            if (!isChildOK) {
                                                String msg = "组织同步：[" + orgItem.getName() + "]更新时失败";
                                                syncConfigErrorLogService.createErrorLog(msg, "1");
                                            }
                                        }
                                    }
                                }
                            } else {
                                String msg = "组织同步：[" + currentOrg.getName() + "]更新时失败";
                                syncConfigErrorLogService.createErrorLog(msg, "1");
                            }
                        } else {
                            // A move to an unknown parent code is logged and the existing
                            // organisation is left unchanged.
                            String msg = "组织同步：[" + org.getName() + "]移动失败,所属组织机构编码[" + org.getParentId() + "]不存在";
                            syncConfigErrorLogService.createErrorLog(msg, "1");
                        }
                    }
                } else {
                    //新增操作,先查询父级组织是否存在
                    List<Organization> parentOrgs = orgService.getByCodeAndDlc(org.getParentId(), rootOrg.getdLevelCode());
                    if (parentOrgs != null && parentOrgs.size() > 0) {
                        Organization parentOrg = parentOrgs.get(0);

                        //1.不允许组织下建立机构
                        if ("1".equals(parentOrg.getdLevel()) && "0".equals(org.getdLevel())) {
                            //如果父级是组织而当前是机构，则记录错误信息
                            String msg = "组织同步：[" + org.getName() + "]新增失败：机构的所属组织必须为机构";
                            syncConfigErrorLogService.createErrorLog(msg, "1");
                            continue;
                        }
                        // The department code in parentId is swapped for the parent's database id
                        // only now, after the parent has been looked up by code.
                        org.setId(IDGenerator.getUUID());
                        org.setParentId(parentOrg.getId());
                        orgService.save(org);
                    } else {
                        //如果父级组织机构不存在，则记录错误信息
                        String msg = "组织同步：[" + org.getName() + "]新增失败,所属组织机构编码不存在";
                        syncConfigErrorLogService.createErrorLog(msg, "1");
                    }
                }
            }
        } catch (Exception e) {
            // Returning here abandons the records not yet processed; records already edited or
            // saved in this loop are not undone by this method.
            LOG.error("组织同步时出错：" + e.getMessage());
            syncConfigErrorLogService.createErrorLog(e.getMessage(), "1");
            return "同步组织失败" + e.getMessage();
        }
        return "1";
    }

    /**
     * Parses with a SAX reader that has external general entities, external parameter entities and
     * external DTD loading turned off. Content that relies on them is therefore not pulled in
     * while reading the string.
     */
    private static Document parseXml(String text) throws DocumentException, SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new InputSource(new StringReader(text)));
    }


    /**
     * @param codePathMapping：存储的标签对应路径映射
     * @param codeValueMapping：存储的枚举值映射
     * @param doc:xml对象
     * @Description:构建组织数据
     * @Return: java.util.List<com.valdarex.tempo.organization.model.Organization>
     */
    private List<Organization> buildOrgsData(Map<String, String> codePathMapping, Map<String, String> codeValueMapping,
                                             Document doc) {
        //获得所有的org根标签的下一级元素
        List<Element> elements = doc.getRootElement().elements();
        //声明返回的数据
        List<Organization> orgs = new ArrayList<>();
        //存储当前组织的信息
        Organization organization = null;

        // Each direct child of the XML root is treated as one organisation record, apart from the
        // root-code element.
        for (Element ele : elements) {
            //跳过root组织
            if (ele.getName().equals("ROOTORGCODE")) {
                continue;
            }

            //开始获取值
            String deptCode = SyncUtils.getValue(null, ele, codePathMapping.get("dept_code"));
            String deptName = SyncUtils.getValue(null, ele, codePathMapping.get("dept_name"));
            String deptSimpleName = SyncUtils.getValue(null, ele, codePathMapping.get("dept_simplename"));
            String deptParentCode = SyncUtils.getValue(null, ele, codePathMapping.get("dept_parentcode"));
            String deptSort = SyncUtils.getValue(null, ele, codePathMapping.get("dept_sort"));
            String deptDLevel = SyncUtils.getValue(null, ele, codePathMapping.get("dept_dlevel"));
            // Translates the raw level value. It is compared with the configured codes
            // "dept_dlevel_0" and "dept_dlevel_1" and replaced by the matching stored value. Any
            // other non-empty value is kept as it was read.
            if (!SyncUtils.isEmptyObject(deptDLevel)) {
                if (deptDLevel.equals(codePathMapping.get("dept_dlevel_0"))) {
                    deptDLevel = codeValueMapping.get("dept_dlevel_0");
                } else if (deptDLevel.equals(codePathMapping.get("dept_dlevel_1"))) {
                    deptDLevel = codeValueMapping.get("dept_dlevel_1");
                }
            }

            //验证当前组织信息的正确性
            if (SyncUtils.isEmptyObject(deptCode) ||
                    SyncUtils.isEmptyObject(deptName) ||
                    SyncUtils.isEmptyObject(deptParentCode) ||
                    SyncUtils.isEmptyObject(deptDLevel)) {
                // Incomplete records are logged and skipped, so the returned list may be shorter
                // than the element count, even empty.
                String msg = "组织同步：组织信息不完整,部门编码，部门名称，所属组织编码，组织类型不能为空";
                syncConfigErrorLogService.createErrorLog(msg, "1");
                continue;
            }

            // A missing sort value defaults to "0" before conversion.
            deptSort = SyncUtils.isEmptyObject(deptSort) ? "0" : deptSort;
            organization = new Organization();
            organization.setDeptCode(deptCode);
            // parentId temporarily holds the parent's department code; sync later replaces it with
            // the parent's id when creating a record.
            organization.setParentId(deptParentCode);
            organization.setName(deptName);
            organization.setSimpleName(deptSimpleName);
            organization.setSort(SyncUtils.getBigDecimalValue(deptSort));
            organization.setdLevel(deptDLevel);
            // Every record built here is marked with the value "1".
            organization.setIsAble("1");
            orgs.add(organization);
        }
        return orgs;
    }

    /**
     * @param data
     * @Description:构建可以存在的组织数据
     * @Return:
     */
    private List<Organization> buildOrgSet(List<Organization> data) {
        Set<String> partentCodes = new HashSet<>();
        Set<String> codes = new HashSet<>();

        for (Organization org : data) {
            String currenntCode = org.getDeptCode();
            String partentCode = org.getParentId();
            codes.add(currenntCode);
            partentCodes.add(partentCode);
        }

        //获取存在于当前父类数据的code值
        List<Organization> result = new ArrayList<>();
        Map<String, Organization> nullDatas = new HashMap<>();
        // After removing codes defined in the batch, what remains are parent codes outside it,
        // which are the entry points of the traversal. For example, A under X, B under A, C under
        // D and D under C give {X}, so only A and B are returned.
        partentCodes.removeAll(codes);
        if (partentCodes.size() > 0) {
            for (String code : partentCodes) {
                if (code == null) {
                    continue;
                }
                // Each external parent code seeds a depth-first walk that appends its descendants
                // in parent-first order.
                this.getSubInfo(data, code, result, nullDatas);
            }
            if (!nullDatas.isEmpty()) {
                for (Map.Entry<String, Organization> c : nullDatas.entrySet()) {
                    result.add(c.getValue());
                }
            }
        } else {
            return result;
        }
        return result;
    }

    /**
     * Recursively appends every record whose parent code equals currentCode, then descends into
     * that record's own code. Each record is added just before its own children, which keeps the
     * parent-first order sync depends on.
     */
    private void getSubInfo(List<Organization> data, String currentCode, List<Organization> result,
                            Map<String, Organization> nullDatas) {
        //获取子对象的记录
        for (Organization org : data) {
            String partentCode = org.getParentId();
            String currenntCode = org.getDeptCode();

            if (currentCode.equals(partentCode)) {
                result.add(org);
                this.getSubInfo(data, currenntCode, result, nullDatas);
            }
        }
    }

    /**
     * @param args
     * @Description: 测试
     */
    public static void main(String[] args) throws Exception {
        // Sample input showing the expected layout: a root element holding a ROOTORGCODE element
        // and one ORG element per record.
        String params = "<ROOT><ROOTORGCODE>XX</ROOTORGCODE><ORG>" + "<ORG_PARENT_CODE>123</ORG_PARENT_CODE>" +
                "<ORG_DLEVEL>1</ORG_DLEVEL>" + "<ORG_IS_ABLE>1</ORG_IS_ABLE>" + "<ORG_SORT>1</ORG_SORT>" +
                "<ORG_SYNC_STATUS>1</ORG_SYNC_STATUS>" + "<ORG_SIMPLENAME>示例机构</ORG_SIMPLENAME>" +
                "<ORG_REMARK>测试备注</ORG_REMARK>" + "<ORG_NAME>示例机构</ORG_NAME>"
                + "<ORG_CODE>001</ORG_CODE></ORG></ROOT>";

        Document doc = DocumentHelper.parseText(params);
        String root = doc.getRootElement().getName();
        System.out.println();

        // Prints the text of the ROOTORGCODE element, found by an absolute path built from the
        // root element's name.
        Node node = (Node) doc.selectNodes("/" + root + "/ROOTORGCODE").get(0);
        System.out.println(node.getText());
    }
}
