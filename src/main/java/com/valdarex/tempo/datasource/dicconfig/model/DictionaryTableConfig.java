/*
 * Persists one row of PF_TEMPO_DIC_TABLE, describing a dictionary: the DataSourceModel it lives in
 * (DS_ID join column), an alias, the dictionary SQL, and the names of the five columns that carry
 * profile, type code, type name, key and value. DictionaryMapping rows point at an instance of
 * this class through their DIC_CONFIG_ID column. Each column-name field and isAble gets a default
 * from its initializer, which holds only for the no-arg constructor; the full constructor
 * overwrites all of them with its arguments. createUserName and ROWNUM_ are transient and never
 * reach the table.
 */
package com.valdarex.tempo.datasource.dicconfig.model;

import com.valdarex.tempo.datasource.model.DataSourceModel;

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
 * description: 数据字典配置表实体
 * 
 */
@Entity
@Table(name = "PF_TEMPO_DIC_TABLE")
public class DictionaryTableConfig implements Serializable {

    /**
     * Fixed stream version for Java serialization; changing it makes earlier serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = -2399246919279376212L;
    /**
     * 数据字典表id.
     */
    @Id
    @Column(name = "ID")
    private String id;
    /**
     * 数据字典表所在的数据源.
     */
    @OneToOne
    @JoinColumn(name = "DS_ID")
    private DataSourceModel dsId;
    /**
     * 数据字典别名.
     */
    @Column(name = "NAME", length = 1000)
    private String dicTableName;
    /**
     * 数据字典sql.
     */
    @Column(name = "DIC_SQL", length = 4000)
    private String dicSql;

    /**
     * 枚举套别字段
     */

    @Column(name = "DIC_PROFILE_COL")
    private String dicProfileCol = "DICPROFILE";

    /**
     * 枚举类型代码字段
     */

    @Column(name = "DIC_TYPE_CODE_COL")
    private String dicTypeCodeCol = "DICTYPECODE";
    /**
     * 枚举类型名称字段
     */
    @Column(name = "DIC_TYPE_NAME_COL")
    private String dicTypeNameCol = "DICTYPENAME";
    /**
     * 字典代码字段
     */
    @Column(name = "DIC_KEY_COL")
    private String dicKeyCol = "DICKEY";
    /**
     * 字典值字段
     */
    @Column(name = "DIC_VALUE_COL")
    private String dicValueCol = "DICVALUE";

    /**
     * 是否启用.
     */
    @Column(name = "IS_ABLE")
    private String isAble = "1";
    /**
     * 备注.
     */
    @Column(name = "REMARK", length = 4000)
    private String remark;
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
     * Not mapped to any column. The full constructor leaves it null and toString omits it, so only
     * setROWNUM_ gives it a value.
     */
    @Transient
    private Number ROWNUM_;

    /**
     * No-arg constructor needed by JPA to build entities from rows. It keeps the defaults
     * DICPROFILE, DICTYPECODE, DICTYPENAME, DICKEY and DICVALUE for the five column-name fields
     * and "1" for isAble.
     */
    public DictionaryTableConfig() {
        super();

    }

    /**
     * Sets every field except ROWNUM_. Null column-name arguments replace the defaults with null,
     * so a caller that wants the standard names must pass them, for example "DICKEY" for
     * dicKeyCol.
     */
    public DictionaryTableConfig(String id, DataSourceModel dsId, String dicTableName, String dicSql,
            String dicProfileCol, String dicTypeCodeCol, String dicTypeNameCol, String dicKeyCol, String dicValueCol,
            String isAble, String remark, Date createtime, String createUserId, String tenantId,
            String createUserName) {
        super();
        this.id = id;
        this.dsId = dsId;
        this.dicTableName = dicTableName;
        this.dicSql = dicSql;
        this.dicProfileCol = dicProfileCol;
        this.dicTypeCodeCol = dicTypeCodeCol;
        this.dicTypeNameCol = dicTypeNameCol;
        this.dicKeyCol = dicKeyCol;
        this.dicValueCol = dicValueCol;
        this.isAble = isAble;
        this.remark = remark;
        this.createtime = createtime;
        this.createUserId = createUserId;
        this.tenantId = tenantId;
        this.createUserName = createUserName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the associated DataSourceModel entity rather than an id; on save the provider takes
     * that entity's identifier as the DS_ID value.
     */
    public DataSourceModel getDsId() {
        return dsId;
    }

    public void setDsId(DataSourceModel dsId) {
        this.dsId = dsId;
    }

    public String getDicTableName() {
        return dicTableName;
    }

    public void setDicTableName(String dicTableName) {
        this.dicTableName = dicTableName;
    }

    /**
     * The length = 4000 on DIC_SQL affects only schema generation in JPA. This class does not
     * check the length, so a longer string is left for the database to accept or reject.
     */
    public String getDicSql() {
        return dicSql;
    }

    public void setDicSql(String dicSql) {
        this.dicSql = dicSql;
    }

    public String getIsAble() {
        return isAble;
    }

    public void setIsAble(String isAble) {
        this.isAble = isAble;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    /**
     * Names the column holding the profile. Like the four other column-name getters below, it
     * returns whatever was set, including null, with no fallback to the default.
     */
    public String getDicProfileCol() {
        return dicProfileCol;
    }

    public void setDicProfileCol(String dicProfileCol) {
        this.dicProfileCol = dicProfileCol;
    }

    public String getDicTypeCodeCol() {
        return dicTypeCodeCol;
    }

    public void setDicTypeCodeCol(String dicTypeCodeCol) {
        this.dicTypeCodeCol = dicTypeCodeCol;
    }

    public String getDicTypeNameCol() {
        return dicTypeNameCol;
    }

    public void setDicTypeNameCol(String dicTypeNameCol) {
        this.dicTypeNameCol = dicTypeNameCol;
    }

    public String getDicKeyCol() {
        return dicKeyCol;
    }

    public void setDicKeyCol(String dicKeyCol) {
        this.dicKeyCol = dicKeyCol;
    }

    public String getDicValueCol() {
        return dicValueCol;
    }

    public void setDicValueCol(String dicValueCol) {
        this.dicValueCol = dicValueCol;
    }

    @Override
    public String toString() {
        // Includes dicSql and remark, each up to 4000 characters by their column definitions, and
        // dsId through DataSourceModel's own toString, so the output can be long; ROWNUM_ is left
        // out.
        return "DictionaryTableConfig [id=" + id + ", dsId=" + dsId + ", dicTableName=" + dicTableName + ", dicSql="
                + dicSql + ", dicProfileCol=" + dicProfileCol + ", dicTypeCodeCol=" + dicTypeCodeCol
                + ", dicTypeNameCol=" + dicTypeNameCol + ", dicKeyCol=" + dicKeyCol + ", dicValueCol=" + dicValueCol
                + ", isAble=" + isAble + ", remark=" + remark + ", createtime=" + createtime + ", createUserId="
                + createUserId + ", tenantId=" + tenantId + ", createUserName=" + createUserName + "]";
    }

}
