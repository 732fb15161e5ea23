/*
 * Maps one upload record to the PF_TEMPO_UPLOAD_DATA_RECORD table through JPA. It holds which data
 * service, database and table the uploaded data belongs to, who uploaded it and when, the service
 * type and configuration, and the local file path. It is a plain bean: state lives only in its
 * fields, read and written through getters and setters that check no value.
 */
package com.valdarex.tempo.uploaddata.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * 上传成功后的数据信息记录.
 *
 */
@Entity
@Table(name = "PF_TEMPO_UPLOAD_DATA_RECORD")
public class UploadDataRecord implements Serializable, Cloneable {

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = -422627599828583975L;
	/**
	 * 主键ID
	 */
	@Id
	private String id;

	/**
	 * 数据服务Id
	 */
	@Column(name = "ds_id")
	private String dsId;

	/**
	 * 数据库名称
	 */
	@Column(name = "source")
	private String source;

	/**
	 * 表名
	 */
	@Column(name = "table_name")
	private String tableName;

	/**
	 * 创建时间
	 */
	@Column(name = "upload_time")
	private Date uploadTime;

	/**
	 * 创建人
	 */
	@Column(name = "author_id")
	private String authorId;
	/**
	 * 创建人姓名
	 */
	private String authorName;

	/**
	 * 数据服务的配置信息.
	 */
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "config_content", nullable = true)
	private String configContent;

	/**
	 * 数据服务的类型.
	 */
	@Column(name = "type")
	private String type;
	/**
	 * 本地保存文件的路径
	 */
	@Column(name = "local_file_path")
	private String localFilePath;

	/**
	 * 数据服务的名称.
	 */
	private String dsName;

	/**
	 * JPA needs this no-argument constructor to instantiate the entity when it loads rows.
	 */
	public UploadDataRecord() {

	}

	/**
	 * Nine of the ten parameters are Strings, so swapped arguments still compile. configContent is
	 * not among them and stays null until setConfigContent is called.
	 */
	public UploadDataRecord(String id,String dsId, String dsName,String source, String tableName, Date uploadTime,
			String authorId, String authorName, String type, String localFilePath) {
		super();
		this.id = id;
		this.dsId = dsId;
		this.dsName = dsName;
		this.source =source;
		this.tableName = tableName;
		this.uploadTime = uploadTime;
		this.authorId = authorId;
		this.authorName = authorName;
		this.type = type;
		this.localFilePath = localFilePath;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Date getUploadTime() {
		return uploadTime;
	}

	/**
	 * The Date reference is stored as given, so later changes to the caller's object also change
	 * this record.
	 */
	public void setUploadTime(Date uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getConfigContent() {
		return configContent;
	}

	public void setConfigContent(String configContent) {
		this.configContent = configContent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
}
