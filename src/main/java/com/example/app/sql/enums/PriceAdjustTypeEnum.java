package com.example.app.sql.enums;

/**
 * 调价类型
 */
public enum PriceAdjustTypeEnum {
    /** 商品改价 */
    SKU_PRICE,
    /** 商品折扣 */
    SKU_DISCOUNT,
    /** 整单改价 */
    TRADE_PRICE,
    /** 整单折扣 */
    TRADE_DISCOUNT,
    /** 店员折扣 */
    CLERK_DISCOUNT,
    /** 店员代金券 */
    CLERK_VOUCHER
}
