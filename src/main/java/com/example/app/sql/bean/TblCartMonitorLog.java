package com.example.app.sql.bean;

import lombok.Data;

/**
 * [tblCartMonitorLog]表: 购物车监控日志
 */
@Data
public class TblCartMonitorLog {
    /** PK */
    private Long id;
    /** 商品skuId */
    private String skuId;
    /** 商品名称 */
    private String goodsName;
    /** 操作员 */
    private String operator;
    /** 操作类型 */
    private String type;
    /** 创建时间 yyyy-MM-dd HH:mm:ss */
    private String createTime;
}
