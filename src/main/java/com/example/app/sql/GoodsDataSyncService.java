/*
 * Keeps the goods on sale as a volatile in-memory list, filled either from the tblGoodsSku table
 * or from a backend fetch that also rewrites the table. Each item keeps the JSON it came from
 * beside its parsed fields.
 */
package com.example.app.sql;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.app.sql.bean.TblGoodsSku;
import com.example.app.utils.Params;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品同步: the goods the till sells, from the local table and from the backend.
 */
public class GoodsDataSyncService {
    private static final GoodsDataSyncService INSTANCE = new GoodsDataSyncService();

    /** 在售商品 */
    public static volatile List<TblGoodsSku> goodsSkuListParam = new ArrayList<>();

    public static GoodsDataSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * The JSON text stays on the object, so fields TblGoodsSku doesn't declare are not lost.
     */
    private static TblGoodsSku toGoodsSku(String jsonStr) {
        TblGoodsSku tblGoodsSku = JSON.parseObject(jsonStr, TblGoodsSku.class);
        tblGoodsSku.setJsonStr(jsonStr);
        return tblGoodsSku;
    }

    /** 本地表的商品载入内存 */
    public void initLoadGoodsDataAll(AppDatabase db) {
        List<TblGoodsSku> list = new ArrayList<>();
        for (String jsonStr : db.jsonRows("tblGoodsSku")) {
            list.add(toGoodsSku(jsonStr));
        }
        goodsSkuListParam = list;
    }

    /** 从后台拉取商品，存表并载入内存 */
    public void sendGetRequestGoodsAsync(AppDatabase db) {
        try {
            JSONArray goods = JSON.parseArray(Params.backend("/goods", null));
            Map<String, String> rows = new LinkedHashMap<>();
            List<TblGoodsSku> list = new ArrayList<>();
            // Each element is written back to text, which is both stored and parsed; duplicate ids
            // leave one table row but every list entry.
            for (int i = 0; i < goods.size(); i++) {
                String jsonStr = goods.getJSONObject(i).toJSONString();
                TblGoodsSku tblGoodsSku = toGoodsSku(jsonStr);
                rows.put(tblGoodsSku.getId(), jsonStr);
                list.add(tblGoodsSku);
            }
            // The table is rewritten before the list is swapped, so a failed write leaves both as
            // they were; a failed fetch or parse is only logged.
            db.replaceJsonRows("tblGoodsSku", rows);
            goodsSkuListParam = list;
        } catch (Exception e) {
            Params.logBean("sendGetRequestGoodsAsync：" + e.getMessage());
        }
    }
}
