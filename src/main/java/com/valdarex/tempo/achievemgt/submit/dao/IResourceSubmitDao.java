/*
 * Declares persistence for resource-submit ownership records: saving one, deleting those whose
 * code is in a list, and listing them by code.
 */
package com.valdarex.tempo.achievemgt.submit.dao;

import com.valdarex.tempo.achievemgt.submit.model.RuntimeResourceSubmit;

import java.util.List;

/**
 * 资源提交归属DAO接口。
 * 
 */
public interface IResourceSubmitDao {

	RuntimeResourceSubmit save(RuntimeResourceSubmit runtimeResourceSubmit);

	boolean deleteByCode(List<String> code);

	List<RuntimeResourceSubmit> queryByCode(String code);
}
