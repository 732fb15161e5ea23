/*
 * Declares listing organizations under a root organization id, with a cache flag.
 */
package com.valdarex.tempo.chart.rstree.service;

import com.valdarex.tempo.organization.model.Organization;

import java.util.List;

public interface IRsTreeService {
	List<Organization> listAllOrgs(String rootOrgId,boolean isCache);
	
}
