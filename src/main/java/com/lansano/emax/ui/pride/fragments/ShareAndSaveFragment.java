package com.lansano.emax.ui.pride.fragments;

import android.support.v4.app.Fragment;

// SKELETON: to be written
public class ShareAndSaveFragment extends Fragment {
    public static ShareAndSaveFragment newInstance(String param1, String param2) {
        return new ShareAndSaveFragment();
    }
}
