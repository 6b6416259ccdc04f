/*
 * Maps one row of the tblOrder table to a Java object, with every column held as a String. It uses
 * hand-written getters and setters that store and return values unchanged.
 */
package com.example.app.sql.bean;

/**
 * [tblOrder]表字段
 */
public class TblOrder {
    // PK
    private String id;
    // 创建日期
    private String  creDate;
    // 单据json 字符串
    private String  jsonStr;
    // 同步日期
    private String  syncDate;
    // 同步状态
    private String  syncStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreDate() {
        return creDate;
    }

    public void setCreDate(String creDate) {
        this.creDate = creDate;
    }

    /**
     * Returns the stored JSON text exactly as it was set; nothing here parses or checks it.
     */
    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public String getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(String syncDate) {
        this.syncDate = syncDate;
    }

    /**
     * The status stays free text with no fixed set of values enforced here, and it is null until
     * set.
     */
    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }
}
