/*
 * Holds the price breakdown of an order as a plain data holder with no logic of its own; some
 * amounts are kept as text and others as Double.
 */
package com.example.app.sql.bean;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString; Double fields stay null until
 * set, so callers must check for null before doing arithmetic.
 */
@Data
public class PriceDetailDTO {
    /** 商品原价 */
    private String goodsPrice;
    /** 商品原价合计 */
    private String goodsPriceTotal;
    /** 单品改价金额 */
    private String singleAdjustPrice;

    /** 最终金额 */
    private Double flowPrice;
    /** 价格优惠(折扣优惠) */
    private Double discountPrice;
    /** 手动调整金额 */
    private Double updatePrice;
    /** 优惠券面额 */
    private Double voucherAmount;
    /** 已使用优惠券面额 */
    private Double usedVoucherAmount;
    /** 整单改价 */
    private String tradeUpdatePrice;
    /** 整单折扣 */
    private String tradeDiscountPrice;
    /** 店员改价 */
    private Double clerkUpdatePrice;
}
