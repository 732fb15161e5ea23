package com.valdarex.tempo.designer.bicommon.parameter.model;

import java.io.Serializable;
import java.util.List;

/**
 * 一次查询时场景参数的取值(search), 没有取值的参数用其默认值.
 */
public class ParamSet implements Serializable {

	private static final long serialVersionUID = -3047811587140862541L;

	private List<SearchParam> search;

	public List<SearchParam> getSearch() {
		return search;
	}

	public void setSearch(List<SearchParam> search) {
		this.search = search;
	}
}
