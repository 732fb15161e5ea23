/*
 * Carries one resource entry with its folder, parent and parent name, author, cover, link targets
 * and sort key. Every member is a plain accessor except the String overload of setSort, which
 * converts text into the BigDecimal sort key.
 */
package com.valdarex.tempo.portal.model;

import java.math.BigDecimal;
import java.util.Date;

public class ClassifyInfoResource {
	private String id;                     // 资源id
	private String folderid;               // 应用ID
	private String name;                   // 资源名称
	private String type;                   // 资源类型
	private String parentid;               // 父ID
	private String code;                   // 资源code
	private Date createtime;           // 创建时间
	private String cover;                 // 封面
	private String hasResourceTree;
	private String authorname;            // 创建人名称
	private String authorcode;            // 创建人ID
	private String parentname;           // 所属组名
	private String targetIds;				//链接到的code
	private java.math.BigDecimal sort;              // sort字段

	public String getId() {
		return id;
	}

	public String getFolderid() {
		return folderid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getParentid() {
		return parentid;
	}

	public String getCode() {
		return code;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public String getHasResourceTree() {
		return hasResourceTree;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFolderid(String folderid) {
		this.folderid = folderid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public void setHasResourceTree(String hasResourceTree) {
		this.hasResourceTree = hasResourceTree;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getAuthorname() {
		return authorname;
	}

	public void setAuthorname(String authorname) {
		this.authorname = authorname;
	}

	public String getParentname() {
		return parentname;
	}

	public void setParentname(String parentname) {
		this.parentname = parentname;
	}

	public java.math.BigDecimal getSort() {
		return sort;
	}

	/**
	 * The BigDecimal overload stores the value as given, null included.
	 */
	public void setSort(java.math.BigDecimal sort) {
		this.sort = sort;
	}

	/**
	 * Parses text into the sort key: "12.5" becomes 12.5, while null or "" sets it to null. Text
	 * that is not a number makes the BigDecimal constructor throw NumberFormatException, leaving
	 * the old sort unchanged.
	 */
	public void setSort(String sort) {
		if (sort != null && !"".equals(sort)) {
			this.sort = new java.math.BigDecimal(sort);
		}else{
			this.sort = null;
		}
	}

	public String getAuthorcode() {
		return authorcode;
	}

	public void setAuthorcode(String authorcode) {
		this.authorcode = authorcode;
	}

	public String getTargetIds() {
		return targetIds;
	}

	public void setTargetIds(String targetIds) {
		this.targetIds = targetIds;
	}
	
}
