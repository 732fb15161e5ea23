/*
 * Exposes an orgsync/test endpoint that passes a fixed organisation XML payload to
 * IOrgSyncService.sync for manual runs. It also has a standalone main that prints two MD5 digests
 * built from a user name and today's date. The endpoint and main share no state, and main runs
 * outside Spring.
 */
package com.valdarex.tempo.organization.sync.test;

import com.ibm.icu.text.SimpleDateFormat;
import com.valdarex.tempo.md5.MD5;
import com.valdarex.tempo.organization.sync.orgsync.IOrgSyncService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 数据同步部门测试
 */
@Controller
@RequestMapping("orgsync")
public class OrgSyncTestController {

    @Autowired
    private IOrgSyncService orgSyncService;

    @RequestMapping("test")
    public void test(){
        String params = getOrgInfo();
        orgSyncService.sync(params);
    }

    private String getOrgInfo() {
        // Six ORG entries each carry name, short name, code, parent code, level and sort fields,
        // and ROOTORGCODE acmeroot is what SyncUtils.getRootOrg reads first. Some children come
        // before their parents, for example yfzx before samplecorp, and the parent code
        // samplecorpx2 matches no entry in the payload.
        String params = "<ROOT><ROOTORGCODE>acmeroot</ROOTORGCODE><ORG><ORG_NAME>研发中心222</ORG_NAME><ORG_SIMPLENAME>研发中心222</ORG_SIMPLENAME><ORG_CODE>yfzx</ORG_CODE><ORG_PARENT_CODE>samplecorpx2</ORG_PARENT_CODE><ORG_DLEVEL>1</ORG_DLEVEL><ORG_SORT>1</ORG_SORT></ORG><ORG><ORG_NAME>示例公司</ORG_NAME><ORG_SIMPLENAME>示例公司</ORG_SIMPLENAME><ORG_CODE>samplecorp</ORG_CODE><ORG_PARENT_CODE>acmeroot</ORG_PARENT_CODE><ORG_DLEVEL>0</ORG_DLEVEL><ORG_SORT>1</ORG_SORT></ORG><ORG><ORG_NAME>研发中心1</ORG_NAME><ORG_SIMPLENAME>研发中心1</ORG_SIMPLENAME><ORG_CODE>yfzx1</ORG_CODE><ORG_PARENT_CODE>samplecorp</ORG_PARENT_CODE><ORG_DLEVEL>1</ORG_DLEVEL><ORG_SORT>12</ORG_SORT></ORG><ORG><ORG_NAME>研发中心2</ORG_NAME><ORG_SIMPLENAME>研发中心2</ORG_SIMPLENAME><ORG_CODE>yfzx2</ORG_CODE><ORG_PARENT_CODE>samplecorp</ORG_PARENT_CODE><ORG_DLEVEL>1</ORG_DLEVEL><ORG_SORT>3</ORG_SORT></ORG><ORG><ORG_NAME>研发中心223</ORG_NAME><ORG_SIMPLENAME>研发中心223</ORG_SIMPLENAME><ORG_CODE>yfzx223</ORG_CODE><ORG_PARENT_CODE>yfzx</ORG_PARENT_CODE><ORG_DLEVEL>1</ORG_DLEVEL><ORG_SORT>3</ORG_SORT></ORG><ORG><ORG_NAME>研发中心224</ORG_NAME><ORG_SIMPLENAME>研发中心224</ORG_SIMPLENAME><ORG_CODE>yfzx224</ORG_CODE><ORG_PARENT_CODE>yfzx</ORG_PARENT_CODE><ORG_DLEVEL>1</ORG_DLEVEL><ORG_SORT>3</ORG_SORT></ORG></ROOT>";
        return params;
    }

    public static void main(String[] args) {

        // ICU's SimpleDateFormat gives a yyyy-MM-dd date, so the two inputs differ only in order,
        // user1 then date versus date then user1, and the two printed digests are unrelated.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String name = "user1" + sdf.format(new Date());
        String s = MD5.get(name);

        System.out.println(s);

        String name2 = sdf.format(new Date())+"user1";
        String s2 = MD5.get(name2);
        System.out.println(s2);
    }
}
