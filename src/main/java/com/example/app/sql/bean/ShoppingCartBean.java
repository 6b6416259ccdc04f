/*
 * Carries one cart or order for a member: its items, price adjustments, totals and payment
 * outcome. Lombok supplies the accessors, and the class itself does no validation or calculation.
 */
package com.example.app.sql.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Both lists start as empty ArrayLists, so getters return null only if a setter was given null;
 * the Boolean fields start as null, while paymentResultCode starts at 0.
 */
@Data
public class ShoppingCartBean {
    /** 用户uuid */
    private String uuid;
    /** 会员id */
    private String memberId;
    /** 订单流水号 */
    private String orderSerialId;
    /** 订单项 */
    private List<OrderItemBean> orderItems = new ArrayList<>();
    /** 价格调整优惠明细 */
    private List<PriceAdjustDTO> priceAdjustDTOList = new ArrayList<>();
    /** 是否使用首单折扣 */
    private Boolean useFirstOrderDiscount;
    /** 订单总价 */
    private String totalPrice;
    /** 是否成功 */
    private Boolean success;

    /** 订单付款方式 */
    private String paymentMethod;
    /** 应收单号 */
    private String receivableNo;
    /** 离线会员邮箱 */
    private String offlineMemberEmail;
    /** 创建时间文本 */
    private String createTimeStr;
    /** 创建时间 */
    private String createTime;
    /** 订单最终流水 */
    private Double totalFlowWhole;
    /** 支付状态文本 */
    private String paymentResult;
    /** 支付状态码 */
    private int paymentResultCode;
}
