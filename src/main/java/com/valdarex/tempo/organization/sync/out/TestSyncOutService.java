package com.valdarex.tempo.organization.sync.out;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 
 * 描述：对外方法测试，为了方便开发人员测试
 */
@Service("tempo.out.sync.test.service")
public class TestSyncOutService implements ISyncOutFacade {

	@Override
	public boolean syncSysAddUser(Map<String, Object> param) {
		return false;
	}

	@Override
	public boolean syncSysUpdateUser(Map<String, Object> param) {
		return false;
	}

	@Override
	public boolean syncSysDeleteUser(Map<String, Object> param) {
		return false;
	}

	@Override
	public boolean syncSysUserStatus(Map<String, Object> param) {
		return false;
	}

	@Override
	public Integer getUserMaxNum() {
		// A fixed size of 1,000,000 is reported as the business system's largest table length.
		// Callers use it as the upper bound when paging the first incremental fetch.
		return 1000000;
	}

	@Override
	public boolean syncSysAddLog(Map<String, Object> param) {
		return false;
	}

	@Override
	public List<Map<String, Object>> getZFDataSource() {
		return null;
	}

}
