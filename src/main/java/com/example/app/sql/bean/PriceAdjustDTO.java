package com.example.app.sql.bean;

import lombok.Data;

/**
 * 价格调整明细; skuId starts as "" (the order-wide adjustments have no sku).
 */
@Data
public class PriceAdjustDTO {
    /** 调价类型 PriceAdjustTypeEnum */
    private String adjustType;
    /** 商品skuId */
    private String skuId = "";
    /** 调整后金额（行合计，折扣时为系数） */
    private Double adjustValue;
    /** 无码商品手输单价 */
    private Double singleAdjustValue;
    /** 代金券面额 */
    private Double voucherAmount;
    /** 赠品标记 */
    private Boolean giftFlag;
    /** 备注 */
    private String remark;
}
