/*
 * Payment methods, each with the name printed on the receipt.
 */
package com.example.app.sql.bean;

/**
 * 订单付款方式
 */
public enum PaymentMethodEnum {
    SUM_UP("SumUp"),
    CASH("Cash");

    private final String paymentName;

    PaymentMethodEnum(String paymentName) {
        this.paymentName = paymentName;
    }

    /** 小票上的名称 */
    public String paymentName() {
        return paymentName;
    }

    /**
     * Matches the constant name such as "CASH", not "Cash"; other names throw.
     */
    public static PaymentMethodEnum paymentNameOf(String name) {
        return valueOf(name);
    }
}
