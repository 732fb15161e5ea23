package com.valdarex.tempo.datasource.dictionary.bean;

import java.io.Serializable;

/**
 * 场景中指定了字典的字段: 字典表配置、字典套别与类型代码, 以及字段在查询结果中的别名.
 */
public class SceneColumnDicConfig implements Serializable {

	private static final long serialVersionUID = 1735046926391512214L;

	private String dicTableConfigId;
	private String dicProfileCode;
	private String dicTypeCode;
	private String srcAliasName;

	public String getDicTableConfigId() {
		return dicTableConfigId;
	}

	public void setDicTableConfigId(String dicTableConfigId) {
		this.dicTableConfigId = dicTableConfigId;
	}

	public String getDicProfileCode() {
		return dicProfileCode;
	}

	public void setDicProfileCode(String dicProfileCode) {
		this.dicProfileCode = dicProfileCode;
	}

	public String getDicTypeCode() {
		return dicTypeCode;
	}

	public void setDicTypeCode(String dicTypeCode) {
		this.dicTypeCode = dicTypeCode;
	}

	public String getSrcAliasName() {
		return srcAliasName;
	}

	public void setSrcAliasName(String srcAliasName) {
		this.srcAliasName = srcAliasName;
	}
}
