package com.lansano.emax.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// SKELETON: to be written
public class ReviewAdapter extends BaseAdapter {
    public ReviewAdapter(Context context, ArrayList<HashMap<String, String>> items) {
    }

    public int getCount() { return 0; }
    public Object getItem(int i) { return null; }
    public long getItemId(int i) { return i; }
    public View getView(int i, View v, ViewGroup p) { return v; }
}
