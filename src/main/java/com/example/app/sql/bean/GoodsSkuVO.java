package com.example.app.sql.bean;

import lombok.Data;

/**
 * 购物车里的商品
 */
@Data
public class GoodsSkuVO {
    /** 商品skuId */
    private String id;
    /** 商品名称 */
    private String goodsName;
    /** 商品英文名称 */
    private String goodsNameEn;
    /** 条码 */
    private String sn;
    /** 单价 */
    private String price;
    /** 改后单价 */
    private String singleAdjustPrice;
    /** 库存 */
    private Integer quantity;
    /** 是否上架 */
    private Boolean shelves;
}
