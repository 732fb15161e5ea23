/*
 * Persists one row of PF_TEMPO_DIC_MAPPING, tying a single source column to a
 * DictionaryTableConfig through the DIC_CONFIG_ID join column. The source column is identified by
 * its data source id, catalog, schema, table and column name, with their titles. The profile code
 * and the type code and name record which enumeration within that dictionary applies to the
 * column. The field initializers set dicTypeCode to "DICKEY" and isAble to "1", but only the
 * no-arg constructor keeps them; the full constructor overwrites them with whatever is passed,
 * null included. createUserName and ROWNUM_ are transient, so they travel with the object but the
 * JPA provider never writes them to or reads them from the table.
 */
package com.valdarex.tempo.datasource.dicconfig.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 
 * description: 数据字典源表关联
 * 
 */
@Entity
@Table(name = "PF_TEMPO_DIC_MAPPING")
public class DictionaryMapping implements Serializable {

	/**
	 * Fixed stream version for Java serialization; changing it makes previously serialized
	 * instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 5648816058653695762L;

	/**
	 * 数据字典源表关联id.
	 */
	@Id
	@Column(name = "ID")
	private String id;

	/**
	 * 数据源id.
	 */
	@Column(name = "SRC_DS_ID")
	private String srcDsId;

	/**
	 * 源目录名.
	 */
	@Column(name = "SRC_CATALOG_NAME")
	private String srcCatalog;

	/**
	 * 源模式名.
	 */
	@Column(name = "SRC_SCHEMA_NAME")
	private String srcSchema;

	/**
	 * 源表名.
	 */
	@Column(name = "SRC_TABLE_NAME")
	private String srcTable;

	/**
	 * 源表名注释.
	 */
	@Column(name = "SRC_TABLE_TITLE")
	private String srcTableTitle;
	/**
	 * 源表列名.
	 */
	@Column(name = "SRC_COL_NAME")
	private String srcCol;

	/**
	 * 源列注释.
	 */
	@Column(name = "SRC_COL_TITLE")
	private String srcColTitle;

	/**
	 * 关联的数据字典配置.
	 */
	@OneToOne
	@JoinColumn(name = "DIC_CONFIG_ID")
	private DictionaryTableConfig dicConfigId;

	/**
	 * 所属哪套枚举值.
	 */
	@Column(name = "DIC_PROFILE_CODE")
	private String dicProfileCode;

	/**
	 * 枚举类型代码.
	 */
	@Column(name = "DIC_TYPE_CODE")
	private String dicTypeCode = "DICKEY";

	/**
	 * 枚举类型名称.
	 */

	@Column(name = "DIC_TYPE_NAME")
	private String dicTypeName;

	/**
	 * 是否启用.
	 */
	@Column(name = "IS_ABLE")
	private String isAble = "1";

	/**
	 * 创建时间.
	 */
	@Column(name = "CREATETIME")
	private Date createtime;

	/**
	 * 创建人.
	 */
	@Column(name = "CREATEUSERID")
	private String createUserId;

	/**
	 * 租户id.
	 */
	@Column(name = "TENANTID")
	private String tenantId;

	/**
	 * 创建人名称.
	 */
	@Transient
	private String createUserName;
	
	/**
	 * Transient, so no column backs it. The full constructor does not set it and toString leaves
	 * it out, so it holds a value only when setROWNUM_ is called.
	 */
	@Transient
	private Number ROWNUM_;

	/**
	 * JPA requires a no-arg constructor to instantiate entities when loading rows; it keeps the
	 * field-initializer defaults for dicTypeCode and isAble.
	 */
	public DictionaryMapping() {
		super();

	}

	/**
	 * Assigns every field except ROWNUM_, which stays null. A null dicTypeCode or isAble here
	 * replaces the "DICKEY" and "1" defaults with null, so callers that want those defaults must
	 * pass them explicitly.
	 */
	public DictionaryMapping(String id, String srcDsId, String srcCatalog, String srcSchema, String srcTable,
			String srcTableTitle, String srcCol, String srcColTitle, DictionaryTableConfig dicConfigId,
			String dicProfileCode, String dicTypeCode, String dicTypeName, String isAble, Date createtime,
			String createUserId, String tenantId, String createUserName) {
		super();
		this.id = id;
		this.srcDsId = srcDsId;
		this.srcCatalog = srcCatalog;
		this.srcSchema = srcSchema;
		this.srcTable = srcTable;
		this.srcTableTitle = srcTableTitle;
		this.srcCol = srcCol;
		this.srcColTitle = srcColTitle;
		this.dicConfigId = dicConfigId;
		this.dicProfileCode = dicProfileCode;
		this.dicTypeCode = dicTypeCode;
		this.dicTypeName = dicTypeName;
		this.isAble = isAble;
		this.createtime = createtime;
		this.createUserId = createUserId;
		this.tenantId = tenantId;
		this.createUserName = createUserName;
	}

	@Override
	public String toString() {
		// Prints dicConfigId through DictionaryTableConfig.toString, so the output nests that
		// config, including its SQL text and remark; ROWNUM_ is not included.
		return "DictionaryMapping [id=" + id + ", srcDsId=" + srcDsId + ", srcCatalog=" + srcCatalog + ", srcSchema="
				+ srcSchema + ", srcTable=" + srcTable + ", srcTableTitle=" + srcTableTitle + ", srcCol=" + srcCol
				+ ", srcColTitle=" + srcColTitle + ", dicConfigId=" + dicConfigId + ", dicProfileCode=" + dicProfileCode
				+ ", dicTypeCode=" + dicTypeCode + ", dicTypeName=" + dicTypeName + ", isAble=" + isAble
				+ ", createtime=" + createtime + ", createUserId=" + createUserId + ", tenantId=" + tenantId
				+ ", createUserName=" + createUserName + "]";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSrcDsId() {
		return srcDsId;
	}

	public void setSrcDsId(String srcDsId) {
		this.srcDsId = srcDsId;
	}

	public String getSrcCatalog() {
		return srcCatalog;
	}

	public void setSrcCatalog(String srcCatalog) {
		this.srcCatalog = srcCatalog;
	}

	public String getSrcSchema() {
		return srcSchema;
	}

	public void setSrcSchema(String srcSchema) {
		this.srcSchema = srcSchema;
	}

	public String getSrcTable() {
		return srcTable;
	}

	public void setSrcTable(String srcTable) {
		this.srcTable = srcTable;
	}

	public String getSrcCol() {
		return srcCol;
	}

	public void setSrcCol(String srcCol) {
		this.srcCol = srcCol;
	}

	/**
	 * Returns the associated DictionaryTableConfig entity, not an id string. The entity set here
	 * is what the provider turns into the DIC_CONFIG_ID value on save, using that entity's id.
	 */
	public DictionaryTableConfig getDicConfigId() {
		return dicConfigId;
	}

	public void setDicConfigId(DictionaryTableConfig dicConfigId) {
		this.dicConfigId = dicConfigId;
	}

	public String getDicTypeCode() {
		return dicTypeCode;
	}

	public void setDicTypeCode(String dicTypeCode) {
		this.dicTypeCode = dicTypeCode;
	}

	public String getDicProfileCode() {
		return dicProfileCode;
	}

	public void setDicProfileCode(String dicProfileCode) {
		this.dicProfileCode = dicProfileCode;
	}

	/**
	 * Enabled flag kept as a string; "1" is the default from the field initializer, and nothing in
	 * this class checks or restricts other values.
	 */
	public String getIsAble() {
		return isAble;
	}

	public void setIsAble(String isAble) {
		this.isAble = isAble;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}


	public Number getROWNUM_() {
		return ROWNUM_;
	}

	public void setROWNUM_(Number rOWNUM_) {
		ROWNUM_ = rOWNUM_;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getSrcTableTitle() {
		return srcTableTitle;
	}

	public void setSrcTableTitle(String srcTableTitle) {
		this.srcTableTitle = srcTableTitle;
	}

	public String getSrcColTitle() {
		return srcColTitle;
	}

	public void setSrcColTitle(String srcColTitle) {
		this.srcColTitle = srcColTitle;
	}

	public String getDicTypeName() {
		return dicTypeName;
	}

	public void setDicTypeName(String dicTypeName) {
		this.dicTypeName = dicTypeName;
	}

}
