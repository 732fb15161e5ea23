package com.valdarex.tempo.mine.cloud.deployer.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * 上传的kerberos文件（krb5.conf、keytab），对应表PF_TEMPO_MINE_KEYTABRES；keyName为其路径配置项名
 */
@Entity
@Table(name = "PF_TEMPO_MINE_KEYTABRES")
public class KerberosKeyTabRes implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "KEYNAME")
	private String keyName;
	@Column(name = "FILENAME")
	private String fileName;
	@Lob
	@Column(name = "FILECONTENT")
	private byte[] fileContent;

	public KerberosKeyTabRes() {
	}

	public KerberosKeyTabRes(String keyName, String fileName, byte[] fileContent) {
		this.keyName = keyName;
		this.fileName = fileName;
		this.fileContent = fileContent;
	}

	public String getKeyName() {
		return keyName;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getFileContent() {
		return fileContent;
	}
}
