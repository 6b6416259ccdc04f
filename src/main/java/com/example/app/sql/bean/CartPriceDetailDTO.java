package com.example.app.sql.bean;

import lombok.Data;

/**
 * 整单价格明细
 */
@Data
public class CartPriceDetailDTO {
    /** 商品合计 */
    private String goodsPrice;
    /** 价格调整 */
    private String singleAdjustPrice;
    /** 原价 */
    private String originalPrice;
    /** 应付金额 */
    private String flowPrice;
    /** 代金券 */
    private Double voucherAmount;
    /** 整单改价 */
    private Double tradeUpdatePrice;
    /** 店员改价 */
    private Double clerkUpdatePrice;
}
