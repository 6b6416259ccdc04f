package com.example.app.sql.bean;

import lombok.Data;

/**
 * 购物车订单项
 */
@Data
public class OrderItemBean {
    /** 商品skuId */
    private String skuId;
    /** 数量 */
    private int num;
}
