/*
 * A periodic task whose run pulls the backend's goods into MainActivity's database and the
 * in-memory goods list.
 */
package com.example.app.timer;

import com.example.app.MainActivity;
import com.example.app.sql.GoodsDataSyncService;

/**
 * 定时拉取商品
 */
public class GoodsSkuTask extends PeriodicTask {
    private static final GoodsSkuTask INSTANCE = new GoodsSkuTask();

    private GoodsSkuTask() {
        super("GoodsSkuTask", 300);
    }

    public static GoodsSkuTask getInstance() {
        return INSTANCE;
    }

    @Override
    void run() {
        // A failed fetch is only logged, keeping the goods as they were.
        GoodsDataSyncService.getInstance().sendGetRequestGoodsAsync(MainActivity.dataBase);
    }
}
