/*
 * Orders organizations by ascending sort value; a missing sort counts as -1, so those come before
 * any non-negative sort. COMPARER is a shared instance.
 */
package com.valdarex.tempo.chart.rstree.model;

import com.valdarex.tempo.organization.model.Organization;

import java.util.Comparator;

public class OrganizationComparer implements Comparator<Organization>{
	public final static OrganizationComparer COMPARER = new OrganizationComparer();
	@Override
	public int compare(Organization o1, Organization o2) {
		int sort1 = o1.getSort()==null?-1:o1.getSort().intValue(); 
		int sort2 = o2.getSort()==null?-1:o2.getSort().intValue();
		return sort1 - sort2;
	}
}
