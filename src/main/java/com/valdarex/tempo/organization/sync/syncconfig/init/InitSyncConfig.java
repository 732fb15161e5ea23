/*
 * Seeds the org sync mapping table once at startup. After injection, init asks the service for the
 * row count and, only when it is zero or less, reads the bundled org_sync_mapping.csv and saves
 * one SyncConfigInfo per line with a fresh UUID. Each row is saved as soon as it is parsed, so an
 * error partway through leaves the earlier rows stored. Because the table is then no longer empty,
 * later startups skip the import.
 */
package com.valdarex.tempo.organization.sync.syncconfig.init;

import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigService;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 初始化 组织同步配置 【org_sync_mapping】
 */
@Service
public class InitSyncConfig {


    public static final Logger LOGGER = Logger.getLogger(InitSyncConfig.class.getName());

    @Autowired
    private ISyncConfigService syncConfigService;

    @PostConstruct
    public void init() {
        long count = syncConfigService.count();
        if (count <= 0){
            buildSyncConfigInfos();
        }
    }



    private  List<SyncConfigInfo> buildSyncConfigInfos() {
        List<SyncConfigInfo> list = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // The resource is read as UTF-8. A missing file makes getResourceAsStream return null,
            // the reader constructor throws, and the catch below logs it.
            reader = new BufferedReader(new InputStreamReader(InitSyncConfig.class.getResourceAsStream("/META-INF/resources/init/org_sync_mapping.csv"), "UTF-8"));
            String line = null;

            SyncConfigInfo syncConfigInfo = null;
            while ((line = reader.readLine()) != null) {
                // Each line needs six comma-separated fields, with no header or quoting.
                // String.split drops trailing empty fields, so a line with an empty type yields
                // fewer than six, and the index error ends the whole import.
                String info[] = line.split(",");
                String keyCode = info[0];
                String keyValue = info[1];
                String xPathOrValue = info[2];
                String description = info[3];
                String sort = info[4];
                String type = info[5];
                // An empty sort column falls back to "0" so that new BigDecimal gets a number; for
                // example, "a,b,c,d,,1" stores sort 0.
                sort = (sort !=null && !"".equals(sort))?sort:"0";
                syncConfigInfo = new SyncConfigInfo();
                syncConfigInfo.setId(IDGenerator.getUUID());
                syncConfigInfo.setKeyCode(keyCode);
                syncConfigInfo.setKeyValue(keyValue);
                syncConfigInfo.setxPathOrValue(xPathOrValue);
                syncConfigInfo.setDescription(description);
                syncConfigInfo.setSort(new BigDecimal(sort));
                syncConfigInfo.setType(type);
                syncConfigService.save(syncConfigInfo);
            }

        } catch (Exception e) {
            // Any failure is only logged at info level, and the remaining lines are not processed.
            LOGGER.info("初始化组织同步配置出错: " + e.getMessage());
        }finally {
            try {
                if(reader != null){
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
