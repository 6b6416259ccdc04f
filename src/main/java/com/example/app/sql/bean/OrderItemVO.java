package com.example.app.sql.bean;

import lombok.Data;

/**
 * 小票订单项; priceDetailDTO starts filled so callers can set into it at once.
 */
@Data
public class OrderItemVO {
    /** 商品skuId */
    private String skuId;
    /** 商品名称 */
    private String goodsName;
    /** 商品英文名称 */
    private String goodsNameEn;
    /** 数量 */
    private int num;
    /** 价格明细 */
    private PriceDetailDTO priceDetailDTO = new PriceDetailDTO();
}
