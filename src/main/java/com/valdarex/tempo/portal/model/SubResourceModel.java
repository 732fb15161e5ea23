/*
 * Holds one user's view of a resource (id, code, name, type and parent) together with the id of
 * the subscription row and a subscribed flag.
 */
package com.valdarex.tempo.portal.model;

public class SubResourceModel {
    // Subscribe的主键，与send的关联
    private String subId;
    private String userId;
    private String resId;
    private String resCode;
    private String resName;
    private String resType;
    private String resParentId;
    /**
     * Subscribed flag as an int, 0 by default; no code here limits it to 0 or 1.
     */
    private int isSub;

    /**
     * Leaves every field at its default until the setters run.
     */
    public SubResourceModel(){
    }

    /**
     * Fills the user and resource fields only; subId stays null and isSub stays 0 until set.
     */
    public SubResourceModel(String userId, String resId, String resCode, String resName, String resType, String resParentId) {
        this.userId = userId;
        this.resId = resId;
        this.resCode = resCode;
        this.resName = resName;
        this.resType = resType;
        this.resParentId = resParentId;
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public String getUserId() {
        return userId;
    }

    public String getResId() {
        return resId;
    }

    public String getResCode() {
        return resCode;
    }

    public String getResName() {
        return resName;
    }

    public String getResType() {
        return resType;
    }

    public String getResParentId() {
        return resParentId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public void setResParentId(String resParentId) {
        this.resParentId = resParentId;
    }

    public int getIsSub() {
        return isSub;
    }

    public void setIsSub(int isSub) {
        this.isSub = isSub;
    }
}
