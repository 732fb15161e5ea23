/*
 * Maps one row of the PF_TEMPO_MINE_RESOURCE table to a JPA entity that links stored file bytes to
 * a flow id and a theme id, together with the name of the encoding those bytes use. Getters and
 * setters expose each column, and copyFrom overwrites every field from another instance, the id
 * included.
 */
package com.valdarex.tempo.designer.mine.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "PF_TEMPO_MINE_RESOURCE")
public class MineResource {
    @Id
    private String id;              // id

    @Column(name = "FLOWID")
    private String flowid;        // flow id

    @Column(name = "THEMEID")
    private String themeid;        // theme id

    /**
     * Stored as a large object that Hibernate's materialized blob type reads in full into one byte
     * array, so file size drives heap use.
     */
    @Lob
    @Type(type = "org.hibernate.type.MaterializedBlobType")
    @Column(name = "FILECONTENT")
    private byte[] filecontent;

    @Column(name = "FILEENCODING")
    private String fileEncoding;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFlowid() {
        return flowid;
    }

    public void setFlowid(String flowid) {
        this.flowid = flowid;
    }

    public String getThemeid() {
        return themeid;
    }

    public void setThemeid(String themeid) {
        this.themeid = themeid;
    }

    public byte[] getFilecontent() {
        return filecontent;
    }

    public void setFilecontent(byte[] filecontent) {
        this.filecontent = filecontent;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    /**
     * Copies references, so the byte array stays shared with the source, and the copy takes the
     * same primary key; a null argument throws on the first getter.
     */
    public void copyFrom(MineResource oriMr) {
        this.id = oriMr.getId();
        this.flowid = oriMr.getFlowid();
        this.themeid = oriMr.getThemeid();
        this.filecontent = oriMr.getFilecontent();
        this.fileEncoding = oriMr.getFileEncoding();
    }
}
