/*
 * Opens till.db through one shared SQLiteOpenHelper, creates its five tables on first use, and
 * hands out the cart monitor log and discount shortcut DAOs, which reach the database through this
 * helper. The goods and member tables store each row as an id plus JSON text, read and written
 * through jsonRows, saveJsonRow and replaceJsonRows.
 */
package com.example.app.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库: orders, goods, members, cart monitor log and discount shortcuts.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "till.db";
    private static AppDatabase instance;

    private final CartMonitorLogDao cartMonitorLogDao = new CartMonitorLogDao(this);
    private final DiscountShortcutDao discountShortcutDao = new DiscountShortcutDao(this);

    private AppDatabase(Context context) {
        // onUpgrade does nothing, so raising this version leaves existing tables unchanged.
        super(context, DB_NAME, null, 1);
    }

    /**
     * Synchronized so two threads can't build two helpers; the application context keeps no
     * Activity alive.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tblOrder (id TEXT PRIMARY KEY, creDate TEXT, jsonStr TEXT, syncDate TEXT, syncStatus TEXT)");
        db.execSQL("CREATE TABLE tblGoodsSku (id TEXT PRIMARY KEY, jsonStr TEXT)");
        db.execSQL("CREATE TABLE tblMember (id TEXT PRIMARY KEY, jsonStr TEXT)");
        db.execSQL("CREATE TABLE tblCartMonitorLog (id INTEGER PRIMARY KEY AUTOINCREMENT, skuId TEXT, goodsName TEXT, operator TEXT, type TEXT, createTime TEXT)");
        db.execSQL("CREATE TABLE tblDiscountShortcut (id TEXT PRIMARY KEY, discount REAL, creDate TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public CartMonitorLogDao cartMonitorLogDao() {
        return cartMonitorLogDao;
    }

    public DiscountShortcutDao discountShortcutDao() {
        return discountShortcutDao;
    }

    /** The jsonStr column of every row of a table whose rows are (id, jsonStr). */
    public List<String> jsonRows(String table) {
        List<String> rows = new ArrayList<>();
        // No ORDER BY, so rows come in SQLite's own order; an empty table gives an empty list.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"jsonStr"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    /** Writes one (id, jsonStr) row, replacing the row of that id. */
    public void saveJsonRow(String table, String id, String jsonStr) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("jsonStr", jsonStr);
        // REPLACE deletes any row with the same id and inserts this one.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Replaces all the rows of an (id, jsonStr) table with the given ones, in one transaction. */
    public void replaceJsonRows(String table, Map<String, String> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // saveJsonRow gets the same open database from the helper, so its inserts join this
            // transaction; an exception skips setTransactionSuccessful and endTransaction rolls
            // back, restoring the old rows. An empty map leaves the table empty.
            db.delete(table, null, null);
            rows.forEach((id, jsonStr) -> saveJsonRow(table, id, jsonStr));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
