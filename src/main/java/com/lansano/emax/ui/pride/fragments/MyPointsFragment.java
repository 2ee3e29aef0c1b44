/*
 * Shows the member's available points and a horizontal list of special offers. The
 * Integer-and-list factory stores both in the arguments. onCreate copies them into availablePoints
 * and specialOfferModels. initViews, run from onCreateView, then writes the points text and builds
 * a SpecialOfferAdapter over the offers. The adapter's progress callbacks are forwarded to the
 * host activity, which must be a PrideCreditActivity. When the store code is not 1, the offer
 * list, offer section, points image and points layout are mirrored.
 */
package com.lansano.emax.ui.pride.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.pride.SpecialOfferAdapter;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.model.pride.SpecialOfferModel;
import com.lansano.emax.ui.pride.PrideCreditActivity;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * {@link MyPointsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyPointsFragment extends Fragment {
    /**
     * param1 and param2 carry strings from the first factory. param3 carries the points count and
     * param4 the offer list from the second.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private String mParam1;
    private String mParam2;

    private View mRootView;

    private RecyclerView mSpecialOffersListView;
    private EmaxTextView mRewardPoints;
    private ProgressDialog pDialog;
    private NestedScrollView mParentScrollView;
    /**
     * Stays 0 when no points argument exists, because getInt returns 0 for a missing key.
     */
    private int availablePoints = 0;

    private EmaxTextView mPointText;
    private RelativeLayout mSpecialOfferLayout;

    private ImageView mPointsImage;
    private RelativeLayout mPointLayout;
    private SpecialOfferAdapter mSpecialOfferAdapter;
    private String storeCode = "";

    /**
     * Starts empty and is appended to once in onCreate, so the adapter is given a list even when
     * no offers were passed.
     */
    private ArrayList<SpecialOfferModel> specialOfferModels = new ArrayList<>();

    public MyPointsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyPointsFragment.
     */
    public static MyPointsFragment newInstance(String param1, String param2) {
        MyPointsFragment fragment = new MyPointsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * putInt unboxes param1, so a null Integer throws NullPointerException. A null list is stored
     * as null and is skipped in onCreate.
     */
    public static MyPointsFragment newInstance(Integer param1, ArrayList<SpecialOfferModel> param2) {
        MyPointsFragment fragment = new MyPointsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM3, param1);
        args.putParcelableArrayList(ARG_PARAM4,param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            availablePoints = getArguments().getInt(ARG_PARAM3);
            // The null test keeps addAll from receiving null when the fragment came from the
            // string factory or was given no offers.
            if (getArguments().getParcelableArrayList(ARG_PARAM4) != null) {
                ArrayList<SpecialOfferModel> specialOfferModelArrayList = getArguments().getParcelableArrayList(ARG_PARAM4);
                this.specialOfferModels.addAll(specialOfferModelArrayList);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_my_points, container, false);
        // Code 1 means en; any other value means ar, which turns on mirroring in initViews.
        storeCode = (PreferencesServices.instance().getStoreCode() == 1) ? "en" : "ar";
        initViews();
        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Row clicks are ignored. The progress callbacks do nothing once getActivity returns null, as
     * after detaching. Otherwise they cast the host to PrideCreditActivity, and any other host
     * throws ClassCastException.
     */
    SpecialOfferAdapter.OnAdapterClickListener onSpecialOfferAdapter = new SpecialOfferAdapter.OnAdapterClickListener() {
        @Override
        public void onListItemClicked(int position) {

        }

        @Override
        public void showProgress() {
            if (getActivity() != null) {
                ((PrideCreditActivity) getActivity()).showpDialog();
            }
        }

        @Override
        public void hideProgress() {
            if (getActivity() != null) {
                ((PrideCreditActivity) getActivity()).hidepDialog();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private void initViews() {
        mSpecialOffersListView = (RecyclerView) mRootView.findViewById(R.id.rv_special_offers);
        mRewardPoints = (EmaxTextView) mRootView.findViewById(R.id.txt_reward_points);
        mParentScrollView = (NestedScrollView) mRootView.findViewById(R.id.parent_scroll);
        mPointText = (EmaxTextView) mRootView.findViewById(R.id.txt_point_label);
        mSpecialOfferLayout = (RelativeLayout) mRootView.findViewById(R.id.lyt_special_offer);
        mPointsImage = (ImageView) mRootView.findViewById(R.id.img_points);
        mPointLayout = (RelativeLayout) mRootView.findViewById(R.id.lyt_point);

        // The scroll view is hidden while the points text and adapter are set up, then made
        // visible again at the end of this method.
        mParentScrollView.setVisibility(View.INVISIBLE);
        mRewardPoints.setText(String.valueOf(availablePoints));
        mSpecialOfferAdapter =new SpecialOfferAdapter(getContext(),specialOfferModels,onSpecialOfferAdapter);
        mSpecialOffersListView.setHasFixedSize(true);
        // The horizontal layout manager places the offers in a single sideways-scrolling row, in
        // list order.
        mSpecialOffersListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mSpecialOffersListView.setAdapter(mSpecialOfferAdapter);
        mParentScrollView.setVisibility(View.VISIBLE);

        // Mirror the layout for right-to-left (Arabic) stores
        if (storeCode.equals("ar")) {
            // Each of these views is drawn mirrored left to right for the ar store.
            mSpecialOffersListView.setRotationY(180);
            mSpecialOfferLayout.setRotationY(180);
            mPointsImage.setRotationY(180);
            mPointLayout.setRotationY(180);
        }

    }
}
