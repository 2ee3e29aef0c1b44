package com.lansano.emax;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

// SKELETON: to be written
public class DatabaseHelper {
    public DatabaseHelper(Context context) {
    }

    public int deleteBundleData() {
        return 0;
    }

    public int deleteBundleData(String id) {
        return 0;
    }

    public int getBundleDataCount() {
        return 0;
    }

    public ArrayList<HashMap<String, String>> lastBundleData() {
        return new ArrayList<>();
    }

    public long addCBProduct(String isFirst, String catId, String id, String sku, String price, String name, String smallImage,
                             String catlogRulePrice, String oldPrice, String description, String parentId) {
        return 0;
    }

    public ArrayList<HashMap<String, String>> getCustomizeBundleData() {
        return new ArrayList<>();
    }
}
