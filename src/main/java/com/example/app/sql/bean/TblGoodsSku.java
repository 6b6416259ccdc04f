package com.example.app.sql.bean;

import lombok.Data;

/**
 * [tblGoodsSku]表: 商品, as the backend sent it (jsonStr) and read from it.
 */
@Data
public class TblGoodsSku {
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
    /** 库存 */
    private Integer quantity;
    /** 是否上架 */
    private Boolean shelves;
    /** 增值税率, e.g. 0.19 */
    private Double vat;
    /** 后台返回的商品json */
    private String jsonStr;
}
