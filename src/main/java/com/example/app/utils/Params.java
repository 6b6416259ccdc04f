/*
 * Static state shared across the till: the backend address, the operator's name, member id and job
 * number, the store name, the last receipt text and error lines waiting for upload. The helpers
 * log a fault to both the Android log and that queue, record a removed cart item in the database,
 * make random digit strings and call the backend over HTTP.
 */
package com.example.app.utils;

import android.util.Log;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.example.app.MainActivity;
import com.example.app.sql.DateUtil;
import com.example.app.sql.GoodsDataSyncService;
import com.example.app.sql.bean.TblCartMonitorLog;
import com.example.app.sql.bean.TblGoodsSku;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Params {
    /** 后台地址 (the shop's backend; by default on this machine) */
    public static String baseUrl = "http://127.0.0.1:8080";

    /** 操作员 */
    public static String operator = "";
    public static String operatorMemberId = "";
    /** 工号 */
    public static String jobNum = "";
    /** 店铺名称 */
    public static String storeName = "";
    /** 最后一笔已付订单，打印小票用 */
    public static String shoppingCartBeanPrintStr;

    /** 购物车监控日志类型：删除商品 */
    public static final String CART_MONITOR_LOG_DEL = "DEL";

    /** 待上传的错误日志 (LogTask sends them) */
    public static final List<String> logList = Collections.synchronizedList(new ArrayList<>());

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void logBean(String message) {
        Log.e("error", message);
        // The line is queued with a date prefix, so readers of the queue match it by its ending.
        logList.add(DateUtil.getDateStr() + " " + message);
    }

    /** 记录购物车监控日志 */
    public static void goodsDelBeanHandle(String skuId, String type) {
        TblCartMonitorLog log = new TblCartMonitorLog();
        log.setSkuId(skuId);
        // The goods name comes from the in-memory goods list, first match by id; for an unknown
        // SKU the entry is saved without a name.
        GoodsDataSyncService.goodsSkuListParam.stream().filter(item -> item.getId().equals(skuId)).findFirst()
                .map(TblGoodsSku::getGoodsName).ifPresent(log::setGoodsName);
        log.setOperator(operator);
        log.setType(type);
        log.setCreateTime(DateUtil.getDateStr());
        MainActivity.dataBase.cartMonitorLogDao().insert(log);
    }

    /** n位随机数字 */
    public static String randomNum(int n) {
        StringBuilder sb = new StringBuilder(n);
        // Each digit is drawn on its own from 0 to 9, so leading zeros can occur and n of 0 gives
        // an empty string.
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * 调用后台: GET when body is null, else POST of the JSON body. Returns the answer's body; throws
     * when the backend can't be reached or doesn't answer 200.
     */
    public static String backend(String path, String body) {
        HttpRequest request = body == null ? HttpRequest.get(baseUrl + path) : HttpRequest.post(baseUrl + path).body(body);
        // The 5 second timeout applies to both GET and POST, and try-with-resources closes the
        // response on every path, including the throw.
        try (HttpResponse response = request.timeout(5000).execute()) {
            if (!response.isOk()) {
                throw new IllegalStateException(path + " answered " + response.getStatus());
            }
            return response.body();
        }
    }
}
