package com.example.app.sql.bean;

import java.util.Map;

import lombok.Data;

/**
 * 挂单
 */
@Data
public class PendingCartVO {
    /** 挂单号 */
    private Integer id;
    /** 购物车json */
    private String shoppingCartBeanJson;
    /** 类型 PENDING / REVERSAL */
    private String type;
    /** 操作员 */
    private String operator;
    /** 操作员会员id */
    private String operatorMemberId;
    /** 工号 */
    private String jobNum;
    /** 创建时间 (UTC, ISO) */
    private String createTime;
    /** 购物车内容 */
    private Map<String, Object> content;
}
