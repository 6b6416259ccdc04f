/*
 * Uploads each order still marked not synced, oldest creDate first, and marks it synced with the
 * upload time once the backend call returns.
 */
package com.example.app.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.example.app.MainActivity;
import com.example.app.utils.Params;

/**
 * 上传离线订单: each order not yet uploaded goes to the backend, then is marked uploaded.
 */
public class SyncOfflineOrderDataService {
    private static final SyncOfflineOrderDataService INSTANCE = new SyncOfflineOrderDataService();

    public static SyncOfflineOrderDataService getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so two passes don't upload the same rows at once.
     */
    public synchronized void sendOfflineOrderData() {
        AppDatabase db = MainActivity.dataBase;
        try (Cursor cursor = db.getReadableDatabase().query("tblOrder", new String[]{"id", "jsonStr"},
                "syncStatus = ?", new String[]{SyncOrderDataService.NOT_SYNCED}, null, null, "creDate")) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String jsonStr = cursor.getString(1);
                // A failed call jumps to the catch, ending the pass; that order and the ones after
                // it stay not synced for a later pass.
                Params.backend("/orders", jsonStr);
                ContentValues values = new ContentValues();
                values.put("syncStatus", SyncOrderDataService.SYNCED);
                // syncDate uses DateUtil's yyyy-MM-dd HH:mm:ss format.
                values.put("syncDate", DateUtil.getDateStr());
                // an order changed meanwhile stays to be uploaded again
                db.getWritableDatabase().update("tblOrder", values, "id = ? AND jsonStr = ?", new String[]{id, jsonStr});
            }
        } catch (Exception e) {
            Params.logBean("sendOfflineOrderData：" + e.getMessage());
        }
    }
}
