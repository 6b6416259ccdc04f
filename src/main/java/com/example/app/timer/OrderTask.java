/*
 * Singleton job that, once started, uploads stored offline orders at once and then again sixty
 * seconds after each run ends.
 */
package com.example.app.timer;

import com.example.app.sql.SyncOfflineOrderDataService;

/**
 * 定时上传离线订单
 */
public class OrderTask extends PeriodicTask {
    private static final OrderTask INSTANCE = new OrderTask();

    private OrderTask() {
        super("OrderTask", 60);
    }

    public static OrderTask getInstance() {
        return INSTANCE;
    }

    @Override
    void run() {
        SyncOfflineOrderDataService.getInstance().sendOfflineOrderData();
    }
}
