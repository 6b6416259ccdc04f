/*
 * Inserts, deletes by id and lists the discount shortcut rows through AppDatabase's shared helper.
 */
package com.example.app.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.example.app.sql.bean.TblDiscountShortcut;

import java.util.ArrayList;
import java.util.List;

/**
 * [tblDiscountShortcut]
 */
public class DiscountShortcutDao {
    private final AppDatabase appDatabase;

    DiscountShortcutDao(AppDatabase appDatabase) {
        this.appDatabase = appDatabase;
    }

    public void insert(TblDiscountShortcut shortcut) {
        ContentValues values = new ContentValues();
        values.put("id", shortcut.getId());
        values.put("discount", shortcut.getDiscount());
        values.put("creDate", shortcut.getCreDate());
        // Plain insert: a second row with an existing id breaks the primary key,
        // SQLiteDatabase.insert then returns -1 instead of throwing, and the existing row stays.
        appDatabase.getWritableDatabase().insert("tblDiscountShortcut", null, values);
    }

    public void deleteById(String id) {
        // An id with no row deletes nothing.
        appDatabase.getWritableDatabase().delete("tblDiscountShortcut", "id = ?", new String[]{id});
    }

    public List<TblDiscountShortcut> getAll() {
        List<TblDiscountShortcut> list = new ArrayList<>();
        try (Cursor cursor = appDatabase.getReadableDatabase().query("tblDiscountShortcut",
                new String[]{"id", "discount", "creDate"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                TblDiscountShortcut shortcut = new TblDiscountShortcut();
                shortcut.setId(cursor.getString(0));
                shortcut.setDiscount(cursor.getDouble(1));
                shortcut.setCreDate(cursor.getString(2));
                list.add(shortcut);
            }
        }
        return list;
    }
}
