package com.example.app.sql.bean;

import lombok.Data;

/**
 * 购物车商品行
 */
@Data
public class SkuVO {
    /** 数量 */
    private String num;
    /** 商品 */
    private GoodsSkuVO goodsSku;
    /** 价格明细 */
    private PriceDetailDTO priceDetailDTO;
    /** 小计 */
    private Double subTotal;
    /** 赠品标记 */
    private Boolean giftFlag;
}
