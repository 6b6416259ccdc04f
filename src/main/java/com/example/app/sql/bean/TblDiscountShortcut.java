package com.example.app.sql.bean;

import lombok.Data;

/**
 * [tblDiscountShortcut]表: 整单折扣快捷键
 */
@Data
public class TblDiscountShortcut {
    /** PK */
    private String id;
    /** 折扣 */
    private Double discount;
    /** 创建日期 */
    private String creDate;
}
