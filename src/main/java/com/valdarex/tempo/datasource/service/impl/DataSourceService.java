/*
 * Implements the data source service on top of IDataSourceDao, keeping ConnectionPool in step
 * after successful inserts and updates and reading plugin configs from DataSourcePlugin. Passwords
 * pass through TempoCipher: saveDataSource and saveLibrary encipher incoming plain text before
 * storing it, while getPassword and getLibrary decipher stored values. testConnetion works on
 * plain text, opening a raw JDBC connection through the type's adapter, and saveLibrary calls it
 * before anything is written. The single library record is kept apart from ordinary data sources
 * through the DAO's Lib methods and the isLib flag.
 */
package com.valdarex.tempo.datasource.service.impl;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.dao.IDataSourceDao;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.model.DsPluginConfig;
import com.valdarex.tempo.datasource.plugin.DataSourcePlugin;
import com.valdarex.tempo.datasource.pool.ConnectionPool;
import com.valdarex.tempo.datasource.service.DatasourcePwdPrivider;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.TempoCipher;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceService implements IDataSourceService {

    public static Logger logger = Logger.getLogger(DataSourceService.class);
    @Autowired
    private IDataSourceDao dsDao;
    @Autowired
    private DataSourcePlugin plugin;

    @Override
    public List<DataSourceModel> listDataSource(Map<String, String> params) {
        return dsDao.listDataSources(params);
    }

    @Override
    public List<DataSourceModel> listAllActiveDataSource(Map<String, String> params) {
        return dsDao.listAllActiveDataSource(params);
    }

    @Override
    public List<DataSourceModel> listAllNonMMDataSource(Map<String, String> params) {
        return dsDao.listAllNonMMDataSource(params);
    }

    @Override
    public boolean insertDataSource(DataSourceModel dataSource) {
        // The code is always the same UUID as the id, so callers cannot choose either, and any id
        // already on the model is overwritten.
        dataSource.setId(IDGenerator.getUUID());
        dataSource.setCreateTime(new Date());
        dataSource.setCode(dataSource.getId());
        boolean flag = dsDao.insertDataSource(dataSource);
        // The pool is registered only after the row is stored, so a failed insert leaves no pool
        // entry.
        if (flag) ConnectionPool.saveOrUpdateDataSource(dataSource);
        return flag;
    }

    @Override
    public boolean updateDataSource(DataSourceModel dataSource) {
        // Only the fields copied below change; tenant, code, creation time and the library flag
        // keep their stored values because existDs is what gets saved.
        DataSourceModel existDs = dsDao.getDataSourceById(dataSource.getId());
        if (existDs == null) {
            throw new RuntimeException("名称为" + dataSource.getName() + " 的数据源不存在.");
        }
        existDs.setName(dataSource.getName());
        existDs.setHost(dataSource.getHost());
        existDs.setPort(dataSource.getPort());
        existDs.setSid(dataSource.getSid());
        existDs.setType(dataSource.getType());
        existDs.setUrl(dataSource.getUrl());
        existDs.setUserName(dataSource.getUserName());
        // When reached through saveDataSource, this password is already enciphered or is the
        // stored cipher text.
        existDs.setPassword(dataSource.getPassword());
        existDs.setStatus(dataSource.getStatus());
        existDs.setDescription(dataSource.getDescription());
        existDs.setUpdateTime(new Date());
        existDs.setMaxActive(dataSource.getMaxActive());
        existDs.setMinActive(dataSource.getMinActive());
        existDs.setInitialSize(dataSource.getInitialSize());
        existDs.setMaxWait(dataSource.getMaxWait());
        existDs.setIsSource(dataSource.getIsSource());
        existDs.setSourceCode(dataSource.getSourceCode());
        boolean flag = dsDao.updateDataSource(existDs);
        // The pool entry is refreshed from the saved record, not from the caller's model.
        if (flag) ConnectionPool.saveOrUpdateDataSource(existDs);
        return flag;
    }

    @Override
    public boolean deleteDataSource(DataSourceModel dataSource) {
        return dsDao.deleteDataSource(dataSource);
    }

    @Override
    public Map<String, String> deleteDataSource(String dataSourceId) {
        Map<String, String> map = new HashMap<>();
        // A data source still in use is never deleted: 3 references yield status "used" with count
        // "3", and the DAO delete is skipped.
        long usedCount = dsDao.getDataSourceUsedCount(dataSourceId);
        if (usedCount > 0) {
            map.put("status", "used");
            map.put("count", String.valueOf(usedCount));
        } else {
            boolean result = dsDao.deleteDataSource(dataSourceId);
            if (result) {
                map.put("status", "success");
            } else {
                map.put("status", "failed");
            }
        }
        return map;
    }

    @Override
    public GridView findDataSourceByPage(Map<String, String> params) {
        // Paging bounds are parsed from the same params map that carries the filters.
        PageAble pa = PageAble.createPage(params);
        return dsDao.findDataSourceByPage(params, pa);
    }

    @Override
    public boolean updateDataSourceStatus(String status, List<String> ids) {

        return dsDao.updateDataSourceStatus(status, ids);
    }

    @Override
    public boolean isExistDataSourceName(DataSourceModel dataSource, String dataSourceId) {
        return dsDao.isExistDataSourceName(dataSource, dataSourceId);
    }

    @Override
    public DataSourceModel getDataSourceById(String dataSourceId) {

        return dsDao.getDataSourceById(dataSourceId);
    }

    @Override
    public Map<String, String> saveDataSource(DataSourceModel dataSource) {
        // The lookup by the incoming id decides between insert and update; a missing or unknown id
        // means insert.
        DataSourceModel existDs = dsDao.getDataSourceById(dataSource.getId());
        Map map = new HashMap<>();
        String dsId = null;
        if (existDs != null) {
            dsId = existDs.getId();
            // A blank password on edit means unchanged, so the stored value, already enciphered,
            // is kept and is not enciphered a second time.
            if (StringUtils.isBlank(dataSource.getPassword())) {
                dataSource.setPassword(existDs.getPassword());
            } else {
                dataSource.setPassword(TempoCipher.otherPwdEncrypt(dataSource.getPassword()));
            }
        } else {
            dataSource.setPassword(TempoCipher.otherPwdEncrypt(dataSource.getPassword()));
        }
        // Runs after the password handling, so even when the name is a duplicate, the caller's
        // model already holds the replaced password.
        boolean isExist = isExistDataSourceName(dataSource, dsId);
        if (isExist) {
            map.put("status", "name_exists");
        } else {
            boolean flag = false;
            if (existDs != null) {
                dataSource.setTenantId(existDs.getTenantId());
                flag = updateDataSource(dataSource);
                // The type entry tells the caller which path ran, "1" for insert and "2" for
                // update; it is absent when the name already exists.
                map.put("type", "2");
            } else {
                flag = insertDataSource(dataSource);
                map.put("type", "1");
            }
            if (flag) {
                map.put("status", "success");
            } else {
                map.put("status", "failed");
            }
        }
        return map;
    }

    @Override
    public boolean testConnetion(DataSourceModel dataSource) {
        Connection conn = null;
        boolean flag = false;
        try {
            // The adapter chosen by type decides whether a plain JDBC probe is used or the adapter
            // runs its own test.
            IDsAdapter dsAdapter = DsAdapterFactory.getDsAdapter(dataSource
                    .getType());
            if (!dsAdapter.useCustomTest()) {
                String url = dataSource.getUrl();
                // An explicit URL wins; otherwise one is built from host, port, sid and type.
                if (url == null || url.isEmpty())
                    url = DBInfoUtil.getUrl(dataSource.getHost(), dataSource.getPort(), dataSource.getSid(),
                            dataSource.getType());
                Properties pr = new Properties();
                if (dataSource.getUserName() != null) {
                    pr.put("user", dataSource.getUserName());
                }
                // A non-blank password is sent as plain text; a blank one goes through
                // getPassword, which then needs the provider property or throws, and the catch
                // below turns that into false.
                pr.put("password", StringUtils.isNotBlank(dataSource.getPassword()) ? dataSource.getPassword() : getPassword(dataSource));
                @SuppressWarnings("unchecked")
                Class<Driver> c = (Class<Driver>) Class.forName(dsAdapter.getDriver());
                Driver instance = c.newInstance();
                // A JDBC driver returns null for a URL it does not accept, which leaves flag
                // false.
                conn = instance.connect(url, pr);
                if (conn != null) {
                    Statement st = conn.createStatement();
                    if (st != null) {
                        // The validation query comes from the origin adapter for this model; when
                        // it has none, creating the statement alone counts as success.
                        IDsAdapter originAdapter = DsAdapterFactory.getDsOriginAdapter(dataSource);
                        if (originAdapter.getValidationQuery() != null)
                            st.execute(originAdapter.getValidationQuery());
                        flag = true;
                    }
                }
            } else {
                return dsAdapter.customTest(dataSource);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Data source test failed", e);
        } finally {
            // Closed in finally so a failing validation query does not leave the connection open.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    @Override
    public boolean deleteDataSource(List<String> dataSourceIds) {
        return dsDao.deleteDataSource(dataSourceIds);
    }

    /**
     * Null-safe, field-by-field comparison of type, URL, user, password, maxActive, initialSize
     * and maxWait. src holds a plain password and dst an enciphered one, so dst's password is
     * deciphered first: src "abc" matches a dst storing otherPwdEncrypt("abc"). A null dst counts
     * as different.
     */
    private boolean connectionEquals(DataSourceModel src, DataSourceModel dst) {
        if (src == dst) {
            return true;
        }
        if (dst == null) {
            return false;
        }
        DataSourceModel other = dst;
        if (src.getType() == null) {
            if (other.getType() != null) return false;
        } else if (!src.getType().equals(other.getType())) return false;
        if (src.getUrl() == null) {
            if (other.getUrl() != null) return false;
        } else if (!src.getUrl().equals(other.getUrl())) return false;
        if (src.getUserName() == null) {
            if (other.getUserName() != null) return false;
        } else if (!src.getUserName().equals(other.getUserName())) return false;
        if (src.getPassword() == null) {
            if (other.getPassword() != null) return false;
        } else if (other.getPassword() == null || !src.getPassword().equals(TempoCipher.otherPwdDecipher(other.getPassword()))) return false;
        if (src.getMaxActive() == null) {
            if (other.getMaxActive() != null) return false;
        } else if (!src.getMaxActive().equals(other.getMaxActive())) return false;
        if (src.getInitialSize() == null) {
            if (other.getInitialSize() != null) return false;
        } else if (!src.getInitialSize().equals(other.getInitialSize())) return false;
        if (src.getMaxWait() == null) {
            if (other.getMaxWait() != null) return false;
        } else if (!src.getMaxWait().equals(other.getMaxWait())) return false;
        return true;
    }

    @Override
    public Map<String, Object> saveLibrary(DataSourceModel dataSource) {
        Map<String, Object> map = new HashMap<>();
        // The connection is tested with the plain password before anything is stored; a failed
        // test returns test_failed and writes nothing.
        boolean flag = testConnetion(dataSource);
        if (flag) {
            String id = dataSource.getId();
            dataSource.setIsLib("1");
            DataSourceModel oldDs = null;
            if (id != null && !"".equals(id)) {
                oldDs = dsDao.getDataSourceById(id);
            }

            // Computed before oldDs is overwritten below; after that the comparison would see the
            // new values and always report equal.
            boolean changed = !connectionEquals(dataSource, oldDs);

            DataSourceModel saveOrupdate;
            if (oldDs != null) {
                if (changed)
                    logger.info("Data source library changed: " + oldDs.getUrl() + "/" + oldDs.getUserName() + " ->" + dataSource.getUrl() + "/" + dataSource.getUserName());

                oldDs.setIsLib(dataSource.getIsLib());
                // The library always gets the fixed name and status "0", whatever the caller sent.
                oldDs.setName("Resource library");
                oldDs.setType(dataSource.getType());
                oldDs.setUrl(dataSource.getUrl());
                oldDs.setUserName(dataSource.getUserName());
                // Enciphered here from the same plain text that was just tested.
                oldDs.setPassword(TempoCipher.otherPwdEncrypt(dataSource.getPassword()));
                oldDs.setMaxActive(dataSource.getMaxActive());
                oldDs.setInitialSize(dataSource.getInitialSize());
                oldDs.setMaxWait(dataSource.getMaxWait());
                oldDs.setStatus("0");
                saveOrupdate = dsDao.updateDataSourceLib(oldDs);
                // The pool is refreshed only when the connection settings changed, so resaving
                // identical settings leaves ConnectionPool alone.
                if (changed) {
                    System.out.println("资料库连接已更新");
                    ConnectionPool.saveOrUpdateDataSource(saveOrupdate);
                }
            } else {
                // A new library record gets one fresh UUID as both its id and its code.
                id = IDGenerator.getUUID();
                dataSource.setId(id);
                dataSource.setCode(id);
                dataSource.setName("Resource library");
                dataSource.setStatus("0");
                dataSource.setPassword(TempoCipher.otherPwdEncrypt(dataSource.getPassword()));
                saveOrupdate = dsDao.saveDataSourceLib(dataSource);
                if (saveOrupdate != null)
                    logger.info("Data source created: " + saveOrupdate.getUrl() + "/" + saveOrupdate.getUserName());
            }
            // A null result from the DAO save is reported as failed.
            if (saveOrupdate != null) {
                map.put("status", "success");
                map.put("id", saveOrupdate.getId());
                map.put("code", saveOrupdate.getCode());
            } else {
                map.put("status", "failed");
            }

        } else {
            map.put("status", "test_failed");
        }
        return map;
    }

    @Override
    public DataSourceModel getLibrary() {
        DataSourceModel m = dsDao.getDataSourceLib();
        if (m != null) {
            // The password is deciphered on a clone, so the object the DAO returned keeps its
            // enciphered value.
            m = m.clone();
            m.setPassword(TempoCipher.otherPwdDecipher(m.getPassword()));
        }
        return m;
    }

    @Override
    public List<DataSourceModel> getAllActiveDataSource() {
        return dsDao.getAllActiveDataSource();
    }

    @Override
    public String createNewDataSourceName(String pregix) {
        List<DataSourceModel> list = dsDao.listDataSource();
        // Names go into a map only for lookup, and duplicate names collapse to one key.
        HashMap<String, DataSourceModel> map = new HashMap<>();
        for (DataSourceModel dataSourceModel : list) {
            map.put(dataSourceModel.getName(), dataSourceModel);
        }

        // Suffixes are tried from 0 upward: with "mysql-0" and "mysql-1" taken, prefix "mysql"
        // yields "mysql-2". The loop ends because the list of names is finite.
        int i = 0;
        while (true) {
            String name = pregix + "-" + i;
            if (!map.containsKey(name)) {
                return name;
            }
            i++;
        }
    }

    @Override
    public boolean hasDsType(String dsType) {
        Map<String, DsPluginConfig> list = plugin.getConfigList();

        DsPluginConfig config = list.get(dsType);

        // Unknown types and types marked stopped both count as absent.
        return config != null && !config.isStopUse();
    }

    @Override
    public List<Map<String, Object>> getTypesConfig() {
        Map<String, DsPluginConfig> list = plugin.getConfigList();
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, DsPluginConfig> entry : list.entrySet()) {
            // The webmem type is never offered, while stopped types are still listed, unlike in
            // hasDsType.
            if (!entry.getKey().equals("webmem"))
                resultList.add(entry.getValue().getSourceMap());
        }
        return resultList;

    }

    @Override
    public List<DataSourceModel> listSubscribeDataSources() {
        return dsDao.listSubscribeDataSources();
    }

    @Override
    public String getPassword(DataSourceModel dataSource) {
        // A stored password is treated as enciphered and is deciphered; the provider is consulted
        // only when it is blank.
        String pwd = dataSource.getPassword();
        if (StringUtils.isNotBlank(pwd)) {
            return TempoCipher.otherPwdDecipher(pwd);
        }

        // The property names a class implementing DatasourcePwdPrivider, and each call makes a new
        // instance through its no-argument constructor.
        String pwdPrividerClass = LoadProperties.getPro("tempo_datasource_pwd_privider_bean");
        if (StringUtils.isNotBlank(pwdPrividerClass)) {
            try {
                Class prividerClass = Class.forName(pwdPrividerClass);
                try {
                    DatasourcePwdPrivider privider = (DatasourcePwdPrivider) prividerClass.newInstance();
                    return privider.getPassword(dataSource);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    throw new RuntimeException("tempo_datasource_pwd_privider_bean " + pwdPrividerClass + " cannot be instantiated", e);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    throw new RuntimeException("tempo_datasource_pwd_privider_bean " + pwdPrividerClass + " cannot be instantiated", e);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("tempo_datasource_pwd_privider_bean " + pwdPrividerClass + " not found");
            }
        }

        // Reached when the password is blank and no provider is configured, so no password can be
        // obtained.
        throw new RuntimeException(dataSource.getName() + " datasoure's password is not privide or tempo_datasource_pwd_privider_bean is null");
    }
}
