/*
 * Declares storage operations for KerberosKeyTabRes records: save and update report success as a
 * boolean, and lookups use a String key.
 */
package com.valdarex.tempo.mine.cloud.deployer.dao;

import com.valdarex.tempo.mine.cloud.deployer.model.KerberosKeyTabRes;

import java.util.List;

public interface IKerberosKeytabDao {

    boolean save(KerberosKeyTabRes kerberosKeyTabRes);

    boolean update(KerberosKeyTabRes kerberosKeyTabRes);

    List<KerberosKeyTabRes> getAll();

    KerberosKeyTabRes getKeytabByKey(String id);

    void saveOrUpdate(KerberosKeyTabRes kerberosKeyTabRes);
}
