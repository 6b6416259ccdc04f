/*
 * Finds a goods entry with "无码" in its name whose skuId is not yet a line in the current cart.
 */
package com.example.app.sql;

import com.example.app.sql.bean.TblGoodsSku;

/**
 * 无码商品
 */
public class GoodsSkuService {
    private static final GoodsSkuService INSTANCE = new GoodsSkuService();

    public static GoodsSkuService getInstance() {
        return INSTANCE;
    }

    /** 一个还不在购物车里的无码商品skuId, or "" when each is in the cart */
    public String getSkuId() {
        // The first such entry in goods list order wins; "" when none is left.
        return GoodsDataSyncService.goodsSkuListParam.stream()
                .filter(item -> item.getGoodsName().contains("无码"))
                .map(TblGoodsSku::getId)
                .filter(id -> ShoppingCartService.shoppingCartBean.getOrderItems().stream().noneMatch(orderItem -> id.equals(orderItem.getSkuId())))
                .findFirst().orElse("");
    }
}
