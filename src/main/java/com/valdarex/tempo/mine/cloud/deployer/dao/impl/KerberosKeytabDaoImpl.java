/*
 * Implements the keytab storage contract by handing each call to a shared generic IBaseDao keyed
 * by String. It turns the returned entities into boolean success flags and reads single records
 * through the base DAO's session.
 */
package com.valdarex.tempo.mine.cloud.deployer.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.mine.cloud.deployer.dao.IKerberosKeytabDao;
import com.valdarex.tempo.mine.cloud.deployer.model.KerberosKeyTabRes;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class KerberosKeytabDaoImpl implements IKerberosKeytabDao {

    @Autowired
    private IBaseDao<KerberosKeyTabRes, String> basedao;

    @Override
    public boolean save(KerberosKeyTabRes kerberosKeyTabRes) {
        // Success means basedao.save returned the saved entity; no other check is made.
        KerberosKeyTabRes key =basedao.save(kerberosKeyTabRes);
        return key!=null;
    }

    @Override
    public boolean update(KerberosKeyTabRes kerberosKeyTabRes) {
        // As in save, a non-null entity from the base DAO counts as success; the entity's fields
        // are never inspected.
        return basedao.update(kerberosKeyTabRes)!=null;
    }

    @Override
    public List<KerberosKeyTabRes> getAll() {
        // The query has no filter, so every stored keytab record is returned.
        return basedao.list("from KerberosKeyTabRes");
    }

    @Override
    public KerberosKeyTabRes getKeytabByKey(String id) {
        // This reads by primary key through the session rather than a base DAO helper.
        return basedao.getSession().get(KerberosKeyTabRes.class,id);
    }

    @Override
    public void saveOrUpdate(KerberosKeyTabRes kerberosKeyTabRes) {
        basedao.saveOrUpdate(kerberosKeyTabRes);
    }
}
