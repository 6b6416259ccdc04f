/*
 * Stores the till's orders in tblOrder keyed by uuid, with the order as JSON text, a creation time
 * and an upload status. save and update mark an order NOT_SYNCED, SyncOfflineOrderDataService
 * turns it SYNCED, and getCount counts those still waiting.
 */
package com.example.app.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.app.sql.bean.TblOrder;

/**
 * [tblOrder]: the till's orders; syncStatus "0" until uploaded, "1" after.
 */
public class SyncOrderDataService {
    private static final SyncOrderDataService INSTANCE = new SyncOrderDataService();
    /**
     * Kept as text to match the TEXT syncStatus column.
     */
    public static final String NOT_SYNCED = "0";
    public static final String SYNCED = "1";

    public static SyncOrderDataService getInstance() {
        return INSTANCE;
    }

    public void save(AppDatabase db, String json, String uuid) {
        ContentValues values = new ContentValues();
        values.put("id", uuid);
        values.put("creDate", DateUtil.getDateStr());
        values.put("jsonStr", json);
        values.put("syncStatus", NOT_SYNCED);
        // REPLACE swaps the whole row: saving a uuid again resets creDate to now, syncStatus to
        // "0" and syncDate to null.
        db.getWritableDatabase().insertWithOnConflict("tblOrder", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TblOrder findById(AppDatabase db, String uuid) {
        try (Cursor cursor = db.getReadableDatabase().query("tblOrder",
                new String[]{"id", "creDate", "jsonStr", "syncDate", "syncStatus"}, "id = ?", new String[]{uuid}, null, null, null)) {
            // No row with that uuid gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            TblOrder tblOrder = new TblOrder();
            tblOrder.setId(cursor.getString(0));
            tblOrder.setCreDate(cursor.getString(1));
            tblOrder.setJsonStr(cursor.getString(2));
            tblOrder.setSyncDate(cursor.getString(3));
            tblOrder.setSyncStatus(cursor.getString(4));
            return tblOrder;
        }
    }

    /** A changed order is uploaded again. */
    public void update(AppDatabase db, String json, String uuid) {
        ContentValues values = new ContentValues();
        values.put("jsonStr", json);
        values.put("syncStatus", NOT_SYNCED);
        // Keeps creDate and syncDate; an unknown uuid updates nothing and creates no row.
        db.getWritableDatabase().update("tblOrder", values, "id = ?", new String[]{uuid});
    }

    /** 未上传的订单数 */
    public int getCount(AppDatabase db) {
        // COUNT(*) gives one row even with no orders, read as 0.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tblOrder WHERE syncStatus = ?", new String[]{NOT_SYNCED})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
