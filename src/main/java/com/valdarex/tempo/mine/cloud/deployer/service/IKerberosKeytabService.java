/*
 * Declares the service-level operations on KerberosKeyTabRes records, matching the keytab DAO
 * contract method for method.
 */
package com.valdarex.tempo.mine.cloud.deployer.service;

import com.valdarex.tempo.mine.cloud.deployer.model.KerberosKeyTabRes;

import java.util.List;

public interface IKerberosKeytabService {


    boolean save(KerberosKeyTabRes kerberosKeyTabRes);

    boolean update(KerberosKeyTabRes kerberosKeyTabRes);

    List<KerberosKeyTabRes> getAll();

    KerberosKeyTabRes getKeytabByKey(String id);

    void saveOrUpdate(KerberosKeyTabRes kerberosKeyTabRes);
}
