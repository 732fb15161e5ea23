/*
 * Exposes keytab record storage as a Spring service named keytabResService. Each call passes
 * unchanged to the injected keytab DAO, and its result comes back as is; no validation is added
 * here.
 */
package com.valdarex.tempo.mine.cloud.deployer.service.impl;

import com.valdarex.tempo.mine.cloud.deployer.dao.IKerberosKeytabDao;
import com.valdarex.tempo.mine.cloud.deployer.model.KerberosKeyTabRes;
import com.valdarex.tempo.mine.cloud.deployer.service.IKerberosKeytabService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Injection or lookup by name must use this exact string, not the default bean name derived from
 * the class.
 */
@Service("keytabResService")
public class KerberosKeytabServiceImpl implements IKerberosKeytabService {

    @Autowired
    private IKerberosKeytabDao keyTabDao;


    @Override
    public boolean save(KerberosKeyTabRes kerberosKeyTabRes) {
        return keyTabDao.save(kerberosKeyTabRes);
    }

    @Override
    public boolean update(KerberosKeyTabRes kerberosKeyTabRes) {
        return keyTabDao.update(kerberosKeyTabRes);
    }

    @Override
    public List<KerberosKeyTabRes> getAll() {
        return keyTabDao.getAll();
    }

    @Override
    public KerberosKeyTabRes getKeytabByKey(String id) {
        return keyTabDao.getKeytabByKey(id);
    }

    @Override
    public void saveOrUpdate(KerberosKeyTabRes kerberosKeyTabRes) {
        // Unlike save and update, this gives callers no success flag to check.
        keyTabDao.saveOrUpdate(kerberosKeyTabRes);
    }
}
