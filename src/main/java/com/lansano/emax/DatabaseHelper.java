package com.lansano.emax;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Local SQLite basket of the custom bundle being built: the base product first, then one row per
 * product picked from the bundle steps.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "emax.db";
    private static final String TABLE = "custom_bundle";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_first TEXT, cat_id TEXT, id TEXT,"
                + " sku TEXT, price TEXT, name TEXT, small_image TEXT, catlog_rule_price TEXT, old_price TEXT, description TEXT,"
                + " parent_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Empties the basket; returns the rows removed. */
    public int deleteBundleData() {
        return getWritableDatabase().delete(TABLE, "1", null);
    }

    /** Removes the product with this id; returns the rows removed. */
    public int deleteBundleData(String id) {
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    /** The number of products in the basket. */
    public int getBundleDataCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /** The product added last (one row, or none). */
    public ArrayList<HashMap<String, String>> lastBundleData() {
        return rows(getReadableDatabase().query(TABLE, null, null, null, null, null, "_id DESC", "1"));
    }

    /**
     * Adds a product (isFirst "1" for the base product); returns its row id, or -1 when the
     * product is already in the basket.
     */
    public long addCBProduct(String isFirst, String catId, String id, String sku, String price, String name, String smallImage,
                             String catlogRulePrice, String oldPrice, String description, String parentId) {
        SQLiteDatabase db = getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, TABLE, "id = ?", new String[]{id}) > 0) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("is_first", isFirst);
        values.put("cat_id", catId);
        values.put("id", id);
        values.put("sku", sku);
        values.put("price", price);
        values.put("name", name);
        values.put("small_image", smallImage);
        values.put("catlog_rule_price", catlogRulePrice);
        values.put("old_price", oldPrice);
        values.put("description", description);
        values.put("parent_id", parentId);
        return db.insert(TABLE, null, values);
    }

    /** The grid rows: row 0 is the "add product" tile, then the products, the base product first. */
    public ArrayList<HashMap<String, String>> getCustomizeBundleData() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> add = new HashMap<String, String>();
        add.put("name", "add");
        list.add(add);
        list.addAll(rows(getReadableDatabase().query(TABLE, null, null, null, null, null, "is_first DESC, _id")));
        return list;
    }

    private ArrayList<HashMap<String, String>> rows(Cursor cursor) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("catId", cursor.getString(cursor.getColumnIndex("cat_id")));
            map.put("id", cursor.getString(cursor.getColumnIndex("id")));
            map.put("sku", cursor.getString(cursor.getColumnIndex("sku")));
            map.put("price", cursor.getString(cursor.getColumnIndex("price")));
            map.put("name", cursor.getString(cursor.getColumnIndex("name")));
            map.put("small_image", cursor.getString(cursor.getColumnIndex("small_image")));
            map.put("discount", cursor.getString(cursor.getColumnIndex("catlog_rule_price")));
            map.put("old-price", cursor.getString(cursor.getColumnIndex("old_price")));
            map.put("description", cursor.getString(cursor.getColumnIndex("description")));
            map.put("parent_id", cursor.getString(cursor.getColumnIndex("parent_id")));
            list.add(map);
        }
        cursor.close();
        return list;
    }
}
