/*
 * Holds the current cart and its pre-discount adjustment JSON as static state, and changes cart
 * lines by skuId. paymentSuccessful hands the payment to MainActivity, then starts a new cart.
 */
package com.example.app.sql;

import com.example.app.MainActivity;
import com.example.app.sql.bean.OrderItemBean;
import com.example.app.sql.bean.ShoppingCartBean;

import java.util.Optional;

/**
 * 当前购物车
 */
public class ShoppingCartService {
    private static final ShoppingCartService INSTANCE = new ShoppingCartService();

    /** 当前购物车 */
    public static ShoppingCartBean shoppingCartBean = new ShoppingCartBean();
    /** 使用首单折扣前的调价明细 */
    public static String priceAdjustDTOJson = "";

    public static ShoppingCartService getInstance() {
        return INSTANCE;
    }

    private Optional<OrderItemBean> findItem(String skuId) {
        return shoppingCartBean.getOrderItems().stream().filter(item -> item.getSkuId().equals(skuId)).findFirst();
    }

    /**
     * Adding to an existing line adds to its count: num 2, then 3, gives one line of 5.
     */
    public void addOrderItem(String skuId, int num) {
        Optional<OrderItemBean> item = findItem(skuId);
        if (item.isPresent()) {
            item.get().setNum(item.get().getNum() + num);
        } else {
            OrderItemBean orderItemBean = new OrderItemBean();
            orderItemBean.setSkuId(skuId);
            orderItemBean.setNum(num);
            shoppingCartBean.getOrderItems().add(orderItemBean);
        }
    }

    public void updateOrderItem(String skuId, int num) {
        // An unknown skuId changes nothing; num 0 keeps the line.
        findItem(skuId).ifPresent(item -> item.setNum(num));
    }

    public void deleteOrderItem(String skuId) {
        shoppingCartBean.getOrderItems().removeIf(item -> item.getSkuId().equals(skuId));
        // Adjustments for that sku go too; order-wide ones keep their "" skuId and stay.
        shoppingCartBean.getPriceAdjustDTOList().removeIf(item -> item.getSkuId().equals(skuId));
    }

    public void clearShoppingCartAll() {
        // A new bean rather than an emptied one, so code holding the old cart keeps its contents.
        shoppingCartBean = new ShoppingCartBean();
        priceAdjustDTOJson = "";
    }

    /** 非刷卡支付成功: saves the paid order as a card payment is saved, readies the receipt, empties the cart. */
    public void paymentSuccessful(AppDatabase db, String paymentMethod, String uuid, String receivableNo) {
        MainActivity.instance.sumUpPaymentInit(db, uuid, paymentMethod);
        // Reads the cart's uuid, so it must run before clearShoppingCartAll replaces the cart.
        MainActivity.instance.sumUpPaymentResult(db, "payment successful", 1, true, shoppingCartBean.getUuid(), receivableNo);
        clearShoppingCartAll();
    }
}
