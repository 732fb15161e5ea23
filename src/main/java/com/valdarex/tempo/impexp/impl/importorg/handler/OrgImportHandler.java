/*
 * Imports organization rows. afterLoadData reorders the parsed rows by following parent codes down
 * from the top, and fails the batch when that walk loses rows. saveData handles one row: it
 * updates an organization found by code, or inserts a new one under its parent. Both database
 * lookups are limited to the rootDLevelCode user parameter. buildOrgSet and getSubInfo share a
 * result list and a row-index map while getSubInfo recurses.
 */
package com.valdarex.tempo.impexp.impl.importorg.handler;

import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.config.RowData;
import com.valdarex.tempo.impexp.imp.handler.impl.BaseImportHandler;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.org.service.IOrgService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 组织机构导入处理类
 */
@Service("tempo.import.org.handler")
public class OrgImportHandler extends BaseImportHandler {

    private Logger log = Logger.getLogger(OrgImportHandler.class);
    @Autowired
    private IOrgService orgService;
    
    /**
     * 数据存储处理
     * 根据编码是否存在，存在则更新（名称，简称，备注，排序）
     * 不存在则增加，增加时需要注意所属组织必须存在，机构的所属组织必须为机构
     * 
     * @param rowData 导入的行数据
     * @param conf 导入配置
     */
    @Override
    public void saveData(RowData<?> rowData, ImpConfig conf) {
        try {
            // 根级组织的层级编码，用于限定查询范围
            String rootDLevelCode = (String) conf.getUserParams().get("rootDLevelCode");
            // Rows that already carry errors are skipped silently, and so is every row when
            // rootDLevelCode is missing from the user parameters.
            if (rowData == null || rowData.getErrors().length() > 0 || rootDLevelCode == null) {
                return;
            }
            Organization importedOrg = (Organization) rowData.getRecord();

            // Here parentId still holds the parent's code; it is replaced by the parent's database
            // id just before insertion.
            String parentDeptCode = importedOrg.getParentId(); // 所属组织编码
            String deptCode = importedOrg.getDeptCode();
            String deptType = importedOrg.getdLevel();

            // 按照编码来查询数据表，如果已存在，则为更新
            List<Organization> targetOrgs = orgService.getByCodeAndDlc(deptCode, rootDLevelCode);
            // Only the first match is changed, and only name, short name, remark and sort; code,
            // parent and type keep their stored values.
            if (targetOrgs != null && targetOrgs.size() > 0) {
                Organization targetOrg = targetOrgs.get(0);
                // 将部分属性值更新
                targetOrg.setName(importedOrg.getName());
                targetOrg.setSimpleName(importedOrg.getSimpleName());
                targetOrg.setRemark(importedOrg.getRemark());
                targetOrg.setSort(importedOrg.getSort());
                boolean isOK = orgService.edit(targetOrg);
                if (!isOK) {
                    log.info("组织[" + targetOrg.getName() + "]更新失败");
                    rowData.addError("组织更新失败");
                }
                // Returning here keeps an existing code from also being inserted as a new
                // organization.
                return;
            }
            // 按照上级组织编码查询，需要上级组织存在
            List<Organization> parentOrgs = orgService.getByCodeAndDlc(parentDeptCode, rootDLevelCode);
            if (parentOrgs == null || parentOrgs.size() <= 0) {
                rowData.addError("所属组织机构编码不存在");
                return;
            }
            Organization parentOrg = parentOrgs.get(0);
            String parentDeptType = parentOrg.getdLevel();
            String parentDeptId = parentOrg.getId();
            // The only rejected pairing is a parent with dLevel "1" and a child with dLevel "0";
            // every other combination passes.
            if ("1".equals(parentDeptType) && "0".equals(deptType)) {
                rowData.addError("机构的所属组织必须为机构");
                return;
            }
            importedOrg.setParentId(parentDeptId);
            // New organizations are always stored with isAble "1".
            importedOrg.setIsAble("1");
            boolean isOk = orgService.save(importedOrg);
            if (!isOk) {
                log.info("组织[" + importedOrg.getName() + "]导入失败");
                rowData.addError("组织导入失败");
            }
        } catch (Exception e) {
            // The message is logged and the row gets an error.
            log.error(e.getMessage());
            // The exception can be thrown before the null check at the top, so rowData is checked
            // again here.
            if (rowData != null) {
                rowData.addError("组织保存异常");
            }
        }
    }
    
    /**
     * 数据导入完成后校验处理
     * 校验组织机构编码和上级编码是否有形成闭环,比如A的父级是B,B的父级是C,C的父级是A……
     *
     * @param data 导入的数据
     * @param conf 导入配置
     * @return 校验结果
     */
    @Override
    public Map<String, Object> afterLoadData(List<RowData<?>> data, ImpConfig conf) {
        Map<String, Object> map = new HashMap<String, Object>();
        int sourceSize = data.size();
        data = buildOrgSet(data);
        int targetSize = data.size();
        log.info("原数据量：" + sourceSize + "\t处理后数据量：" + targetSize);
        // A shorter list means rows were never reached from a top code. For example, A with parent
        // B and B with parent A gives 2 rows in and 0 out, so the whole batch fails.
        if (sourceSize > targetSize) {
            map.put("type", "commonError");
            map.put("message", "数据中组织层级存在循环引用！");
            map.put("success", false);
            return map;
        } else {
            map.put("success", true);
            map.put("data", data);
            return map;
        }
    }
    
    /**
     * Returns the rows ordered parent before child. Example: A (parent X), B (parent A), C (parent
     * B). The parent codes {X,A,B} minus the codes {A,B,C} leave {X}. The walk from X then yields
     * A, B, C.
     */
    private List<RowData<?>> buildOrgSet(List<RowData<?>> data) {
        // 部门编码和所属组织编码都有可能为空
        // 部门编码
        Set<String> deptCodes = new HashSet<>();
        // 所属组织的编码
        Set<String> parentDeptCodes = new HashSet<>();
        for (RowData<?> item : data) {
            Organization org = (Organization) item.getRecord();
            String deptCode = org.getDeptCode();
            String parentCode = org.getParentId();
            deptCodes.add(deptCode);
            parentDeptCodes.add(parentCode);
        }
        
        List<RowData<?>> result = new ArrayList<>();
        // 若所属组织的编码在自身的编码中找不到，则从它开始逐级放入result(即为最上级的元素编码)
        Map<String, RowData<?>> nullDatas = new HashMap<>();
        // What remains are the top codes: parent codes that no row defines, plus null if any row
        // has no parent.
        parentDeptCodes.removeAll(deptCodes);
        if (!data.isEmpty()) {
            for (String code : parentDeptCodes) {
            	// A null parent code has no children of its own, so each distinct code of a
            	// parentless row becomes a separate starting point.
            	if (code == null) {
            		// 所属组织编码为空的行为最上级，从其编码开始逐级放入result
            		Set<String> topCodes = new HashSet<>();
            		for (RowData<?> item : data) {
            			Organization org = (Organization) item.getRecord();
            			if (org.getParentId() == null && org.getDeptCode() != null && topCodes.add(org.getDeptCode())) {
            				getSubInfo(data, org.getDeptCode(), result, nullDatas);
            			}
            		}
            		continue;
            	}
                getSubInfo(data, code, result, nullDatas);
            }
            // Rows with a missing code or parent are appended after all traversed rows. They are
            // collected only if some walk ran.
            if (!nullDatas.isEmpty()) {
                for (Map.Entry<String, RowData<?>> c : nullDatas.entrySet()) {
                    result.add(c.getValue());
                }
            }
            int sourceSize = data.size();
            int targetSize = result.size();
            log.info("原数据量：" + sourceSize + "\t处理后数据量：" + targetSize);
            return result;
        }
        // An empty list is returned as is.
        return data;
    }
    
    /**
     * Depth-first walk. Each row whose parent equals currentCode is appended, and then its own
     * children are walked, so a parent always precedes its descendants in result.
     */
    private void getSubInfo(List<RowData<?>> data, String currentCode, List<RowData<?>> result, Map<String, RowData<?>> nullDatas) {
        for (RowData<?> item : data) {
            Organization org = (Organization) item.getRecord();
            String parentCode = org.getParentId();
            String itemCode = org.getDeptCode();
            String rowIndexStr = item.getRowIndex()+"";
            // 若其中一个编码为空，则为最底层的元素(此时它没有下级)，按行号放入Map中，已存在则忽略
            if (itemCode == null || parentCode == null) {
                if (!nullDatas.containsKey(rowIndexStr)) {
                    nullDatas.put(rowIndexStr, item);
                }
                continue;
            }
            if (currentCode.equals(parentCode)) {
                result.add(item);
                getSubInfo(data, org.getDeptCode(), result, nullDatas);
            }
        }
    }
}
