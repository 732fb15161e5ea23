/*
 * JPA entity for one row of PF_TEMPO_DATA_PRIVILEGE_ITEM, a single filter condition of a
 * data-privilege rule: a field with its type, an operator and a value, with display text kept for
 * both field and value. Rows belong to a parent rule through refId, which the DAO uses to list or
 * delete all of one rule's items together. Properties are plain getters and setters with no
 * checks.
 */
package com.valdarex.tempo.datasource.plugin.dataprivilege.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 规则名称：规则体（名细）
 * <p>1.每个数据规则行，代表列的数据权限</p>
 * <p>2.属于子表</p>
 */
@Entity
@Table(name= "PF_TEMPO_DATA_PRIVILEGE_ITEM")
public class TempoDataPrivilegeItem implements Serializable{
	private static final long serialVersionUID = -8486803660291059196L;
	/**
	 * The String id has no generation strategy, so the caller must assign it before the entity is
	 * saved.
	 */
	@Id
	@Column(name = "ID")
	private String id;
	@Column(name = "FILTERFIELD")
	private String filterField;
	@Column(name = "FILTERFIELDTEXT")
    private String filterFieldText;
	@Column(name = "FILTERFIELDTYPE")
	private String filterFieldType;
	@Column(name = "REGOPERATOR")
	private String regOperator;//规则运算符
	@Column(name = "FILTERFIELDVALUE")
	private String filterFieldValue;
	@Column(name = "FILTERFIELDVALUETEXT")
	private String filterFieldValueText;
	@Column(name = "FILTERFIELDPROGENY")
	private String filterFieldProgeny;
	/**
	 * A plain column rather than a mapped association, so a rule's items are loaded and removed by
	 * querying this value.
	 */
	@Column(name = "REFID")
	private String refId;//关联主表 id

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFilterField() {
		return filterField;
	}
	public void setFilterField(String filterField) {
		this.filterField = filterField;
	}
	public String getFilterFieldType() {
		return filterFieldType;
	}
	public void setFilterFieldType(String filterFieldType) {
		this.filterFieldType = filterFieldType;
	}
	public String getRegOperator() {
		return regOperator;
	}
	public void setRegOperator(String regOperator) {
		this.regOperator = regOperator;
	}
	public String getFilterFieldValue() {
		return filterFieldValue;
	}
	public void setFilterFieldValue(String filterFieldValue) {
		this.filterFieldValue = filterFieldValue;
	}
	public String getFilterFieldText() {
		return filterFieldText;
	}
	public void setFilterFieldText(String filterFieldText) {
		this.filterFieldText = filterFieldText;
	}
	public String getRefId() {
		return refId;
	}
	public void setRefId(String refId) {
		this.refId = refId;
	}
	public String getFilterFieldValueText() {
		return filterFieldValueText;
	}
	public void setFilterFieldValueText(String filterFieldValueText) {
		this.filterFieldValueText = filterFieldValueText;
	}
	public String getFilterFieldProgeny() {
		return filterFieldProgeny;
	}
	public void setFilterFieldProgeny(String filterFieldProgeny) {
		this.filterFieldProgeny = filterFieldProgeny;
	}
}
