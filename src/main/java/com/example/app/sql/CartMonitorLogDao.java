/*
 * Writes cart monitor log rows and reads them back, counted or paged, with the same filters. where
 * builds one WHERE clause and fills the argument list in step, so count and page agree on which
 * rows match. Times compare as text, which follows time order for yyyy-MM-dd HH:mm:ss values.
 */
package com.example.app.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.example.app.sql.bean.TblCartMonitorLog;

import java.util.ArrayList;
import java.util.List;

/**
 * [tblCartMonitorLog]: each filter is skipped when null; goodsName is a LIKE pattern, the times
 * are yyyy-MM-dd HH:mm:ss bounds.
 */
public class CartMonitorLogDao {
    private final AppDatabase appDatabase;

    CartMonitorLogDao(AppDatabase appDatabase) {
        this.appDatabase = appDatabase;
    }

    public void insert(TblCartMonitorLog log) {
        ContentValues values = new ContentValues();
        values.put("skuId", log.getSkuId());
        values.put("goodsName", log.getGoodsName());
        values.put("operator", log.getOperator());
        values.put("type", log.getType());
        values.put("createTime", log.getCreateTime());
        // insert returns the new row id, or -1 when the insert fails, and that value goes into the
        // log.
        log.setId(appDatabase.getWritableDatabase().insert("tblCartMonitorLog", null, values));
    }

    private static String where(String goodsName, String operator, String start, String end, List<String> args) {
        // "1=1" lets every filter start with AND, and with no filters the clause matches all rows.
        StringBuilder where = new StringBuilder("1=1");
        String[][] filters = {{goodsName, " AND goodsName LIKE ?"}, {operator, " AND operator = ?"},
                {start, " AND createTime >= ?"}, {end, " AND createTime <= ?"}};
        for (String[] filter : filters) {
            // Arguments are added in their placeholders' order: goodsName "%tea%" with start and
            // end set gives "1=1 AND goodsName LIKE ? AND createTime >= ? AND createTime <= ?" and
            // args [%tea%, start, end].
            if (filter[0] != null) {
                where.append(filter[1]);
                args.add(filter[0]);
            }
        }
        return where.toString();
    }

    public long getTotalCount(String goodsName, String operator, String start, String end) {
        List<String> args = new ArrayList<>();
        String where = where(goodsName, operator, start, end, args);
        try (Cursor cursor = appDatabase.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM tblCartMonitorLog WHERE " + where, args.toArray(new String[0]))) {
            // COUNT(*) returns one row even when nothing matches.
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    public List<TblCartMonitorLog> getCartMonitorLogPage(String goodsName, String operator, String start, String end, int offset, int limit) {
        List<String> args = new ArrayList<>();
        String where = where(goodsName, operator, start, end, args);
        List<TblCartMonitorLog> list = new ArrayList<>();
        // Newest first, id breaking ties within one second; the limit "offset,limit" skips offset
        // rows, so offset 20, limit 10 gives the 21st to 30th.
        try (Cursor cursor = appDatabase.getReadableDatabase().query("tblCartMonitorLog",
                new String[]{"id", "skuId", "goodsName", "operator", "type", "createTime"}, where,
                args.toArray(new String[0]), null, null, "createTime DESC, id DESC", offset + "," + limit)) {
            while (cursor.moveToNext()) {
                TblCartMonitorLog log = new TblCartMonitorLog();
                log.setId(cursor.getLong(0));
                log.setSkuId(cursor.getString(1));
                log.setGoodsName(cursor.getString(2));
                log.setOperator(cursor.getString(3));
                log.setType(cursor.getString(4));
                log.setCreateTime(cursor.getString(5));
                list.add(log);
            }
        }
        return list;
    }
}
