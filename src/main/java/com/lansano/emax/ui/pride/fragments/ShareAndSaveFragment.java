/*
 * Shows the referral link passed in at creation and offers a share button that sends it as plain
 * text. The link travels in the argument bundle and is read once in `onCreate`. It is then used
 * both as the visible text and at the end of the share intent's body, so the two always carry the
 * same value.
 */
package com.lansano.emax.ui.pride.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansano.emax.R;
import com.lansano.emax.ui.SplashActivity;

/**
 * Share and save: shows the member's referral link and shares it with any app that takes text.
 */
public class ShareAndSaveFragment extends Fragment {
    /**
     * Bundle keys; only `ARG_PARAM1` is read back, in `onCreate`.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Stays null when the fragment has no argument bundle.
     */
    private String mShareLink;

    public ShareAndSaveFragment() {
        // Required empty public constructor
    }

    /**
     * @param param1 the referral link ("" before the points are loaded).
     * @param param2 not used.
     */
    public static ShareAndSaveFragment newInstance(String param1, String param2) {
        ShareAndSaveFragment fragment = new ShareAndSaveFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read in `onCreate`, which runs before `onCreateView`, so the link is set by the time
            // the views are filled.
            mShareLink = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_and_save, container, false);
        TextView linkText = (TextView) rootView.findViewById(R.id.txt_share_link);
        TextView shareText = (TextView) rootView.findViewById(R.id.txt_share);
        // The typefaces are read from static fields of `SplashActivity`.
        linkText.setTypeface(SplashActivity.fontRegular);
        shareText.setTypeface(SplashActivity.fontBold);
        // With an empty link ("" before the points load) the link text shows blank.
        linkText.setText(mShareLink);
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_share_n_save));
                // The body is the localized lead-in, a newline, then the link. The subject and the
                // chooser title both reuse the share-and-save label.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_referral_text) + "\n" + mShareLink);
                // `createChooser` lets the user pick any installed app that accepts `text/plain`.
                startActivity(Intent.createChooser(share, getString(R.string.label_share_n_save)));
            }
        });
        return rootView;
    }
}
