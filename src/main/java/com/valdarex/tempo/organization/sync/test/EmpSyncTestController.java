/*
 * Exposes an empsync/test endpoint that feeds a fixed staff XML payload into IEmpSyncService.sync,
 * so a staff sync can be started by hand without an upstream feed.
 */
package com.valdarex.tempo.organization.sync.test;

import com.valdarex.tempo.organization.sync.empsync.IEmpSyncService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 数据同步人员测试
 */
@Controller
@RequestMapping("empsync")
public class EmpSyncTestController {

    @Autowired
    private IEmpSyncService empSyncService;

    @RequestMapping("test")
    public void test(){
        String params = getOrgInfo();
        empSyncService.sync(params);
    }

    private String getOrgInfo() {
        // One ORG element under ROOT carries staff name, code, role codes and department code,
        // next to a ROOTORGCODE of demoorg.
        String params = "<ROOT><ROOTORGCODE>demoorg</ROOTORGCODE><ORG><RY_STAFFNAME>usertest_AAA5</RY_STAFFNAME><RY_STAFFNAME>usertest_AAA5</RY_STAFFNAME><RY_STAFFCODE>usertest_AAA5</RY_STAFFCODE><RY_ROLE_CODES>SYS_SJGLY</RY_ROLE_CODES><RY_DEPARTMENTCODE>aa</RY_DEPARTMENTCODE></ORG></ROOT>";
        return params;
    }
}
