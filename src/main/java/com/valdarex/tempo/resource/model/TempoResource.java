/*
 * Maps one row of PF_TEMPO_RESOURCE as a JPA entity, and ResourceService stores, reads and copies
 * it. Because @Id sits on a getter, JPA uses property access: the mapping lives on the getters,
 * and Hibernate moves state through each getter/setter pair. Any logic in an accessor, such as the
 * blank-to-null handling of tables, therefore also runs on load and save. Rows link into a tree
 * through parentId, and the type string decides which default child ResourceService creates. The
 * field defaults and the chosen constructor decide which columns a new instance starts with.
 */
package com.valdarex.tempo.resource.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "PF_TEMPO_RESOURCE")
public class TempoResource implements Serializable, Cloneable {
    /**
     * ResourceService.saveTempoResource compares against these type strings: a visual resource
     * gets a scene child, and a mining resource gets a flow child. MINING_FLOW_TYPE equals the
     * literal "flow" that method writes as the child's type.
     */
    public static final String VISUAL_TYPE = "visual";
    public static final String MINING_TYPE = "mining";
    public static final String MINING_FLOW_TYPE = "flow";
    private static final long serialVersionUID = 1L;

    public TempoResource(){
    }

    /**
     * Sets only the four identifying fields. Every other field stays null, except hasResourceTree
     * and isMyAnalyze, which keep their "0" defaults.
     */
    public TempoResource(String id, String name, String type, String appId){
        this.id = id;
        this.name = name;
        this.type = type;
        this.appId = appId;
    }

    /**
     * Fills the listed columns and leaves content, thumb, tables, dsIds, enableES, rootOrgId,
     * provisional, richDescription and targetIds at their defaults. The lower-case visituser
     * parameter is stored in visitUser.
     */
    public TempoResource(String id, String name, String type, String appId, String parentId, Integer sort, String description, String author, Date createTime, Date visitTime, Integer state, String pubdate, String visituser, String code, String device){
        this.id = id;
        this.name = name;
        this.type = type;
        this.appId = appId;
        this.parentId = parentId;
        this.sort = sort;
        this.description = description;
        this.author = author;
        this.createTime = createTime;
        this.visitTime = visitTime;
        this.state = state;
        this.pubdate = pubdate;
        this.visitUser = visituser;
        this.code = code;
        this.device = device;
    }

    @Override
    public Object clone() {
        TempoResource model = new TempoResource();
        try {
            model = (TempoResource)super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }


    private String id;
    private String name;
    private String type;
    private String content;
    private String appId;
    private String parentId;
    private Integer sort;
    private byte[] thumb;
    private String description;
    private String author;
    private Date createTime;
    private Date visitTime;
    private Integer state;
    private String pubdate;
    private String tables;//数据源
    private String visitUser;
    private String code;//编码
    private String device;//设备
    private String dsIds;//数据源Id
    /**
     * Starts as "0" rather than null, so a new entity whose setter is never called persists "0" in
     * this column. isMyAnalyze below works the same way.
     */
    private String hasResourceTree = "0";//是否有子资源
    private String enableES;//是否允许建索引
    private String rootOrgId;
    private String isMyAnalyze = "0";
    private String provisional;
    private String richDescription;
    private String targetIds;//子主题ID

    @Id
    @Column(name = "id")
    public String getId() {
        return id;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    @Column(name = "type")
    public String getType() {
        return type;
    }

    /**
     * Stored through Hibernate's TextType as a large text column, so content is not limited to a
     * varchar length.
     */
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    @Column(name = "content")
    public String getContent() {
        return content;
    }

    @Column(name = "appid")
    public String getAppId() {
        return appId;
    }

    /**
     * The thumbnail is fetched together with the row. Because of updatable = false, it is left out
     * of UPDATE statements: it is written when the row is inserted, and a later setThumb on a
     * persisted entity does not change the stored bytes.
     */
    @Lob
    @Basic(fetch = FetchType.EAGER)
    @Column(name = "thumb", nullable = true, updatable = false)
    public byte[] getThumb() {
        return thumb;
    }

    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    @Column(name = "author")
    public String getAuthor() {
        return author;
    }

    @Column(name = "createtime")
    public Date getCreateTime() {
        return createTime;
    }

    @Column(name = "visittime")
    public Date getVisitTime() {
        return visitTime;
    }

    /**
     * Holds the id of the parent resource. ResourceService.saveTempoResource sets a default
     * child's parentId, and also its appId, to the new resource's id.
     */
    @Column(name = "PARENT_ID")
    public String getParentId() {
        return parentId;
    }

    @Column(name = "state")
    public Integer getState() {
        return state;
    }

    @Column(name = "visituser")
    public String getVisitUser() {
        return visitUser;
    }

    public void setVisitUser(String visitUser) {
        this.visitUser = visitUser;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    @Column(name = "SORT")
    public Integer getSort() {
        return sort;
    }

    @Column(name = "DSIDS")
    public String getDsIds() {
        return dsIds;
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setThumb(byte[] thumb) {
        this.thumb = thumb;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setVisitTime(Date visitTime) {
        this.visitTime = visitTime;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    /**
     * The column lengths cap code at 32 characters and device, below, at 40.
     */
    @Column(name = "code", nullable = true, length = 32)
    public String getCode() {
        return code;
    }

    @Column(name = "device", nullable = true, length = 40)
    public String getDevice() {
        return device;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDsIds(String dsIds) {
        this.dsIds = dsIds;
    }

    @Column(name = "has_resourceTree")
    public String getHasResourceTree() {
        return hasResourceTree;
    }

    public void setHasResourceTree(String hasResourceTree) {
        this.hasResourceTree = hasResourceTree;
    }

    @Column(name = "enable_es")
    public String getEnableES() {
        return enableES;
    }

    public void setEnableES(String enableES) {
        this.enableES = enableES;
    }

    @Lob
    @Type(type="org.hibernate.type.MaterializedClobType")
    @Column(name = "tables")
    public String getTables() {
        // Null, empty or whitespace-only text reads back as null, so callers never get "" or "   "
        // from this getter.
        if (StringUtils.isBlank(this.tables)){
            return null;
        }
        return tables;
    }

    public void setTables(String tables) {
        // Blank values are normalized on write as well: setTables("  ") stores null. Under
        // property access, a blank value is therefore persisted as NULL rather than as an empty
        // clob.
        if (StringUtils.isBlank(tables)){
            tables = null;
        }
        this.tables = tables;
    }
    @Column(name = "ROOTORGID")
    public String getRootOrgId() {
        return rootOrgId;
    }

    public void setRootOrgId(String rootOrgId) {
        this.rootOrgId = rootOrgId;
    }

    @Column(name = "is_myanalyze")
    public String getIsMyAnalyze() {
        return isMyAnalyze;
    }

    public void setIsMyAnalyze(String isMyAnalyze) {
        this.isMyAnalyze = isMyAnalyze;
    }

    @Column(name = "PROVISIONAL")
    public String getProvisional() {
        return provisional;
    }

    public void setProvisional(String provisional) {
        this.provisional = provisional;
    }

    /**
     * Read and written as a materialized clob, so the whole text is loaded into the String at
     * once.
     */
    @Lob
    @Type(type="org.hibernate.type.MaterializedClobType")
    @Column(name = "RICH_DESCRIPTION")
    public String getRichDescription() {
        return richDescription;
    }

    public void setRichDescription(String richDescription) {
        this.richDescription = richDescription;
    }

    /**
     * The column holds at most 4000 characters of target ids.
     */
    @Column(name = "TARGETIDS",length = 4000)
    public String getTargetIds() {
        return targetIds;
    }

    public void setTargetIds(String targetIds) {
        this.targetIds = targetIds;
    }
}
