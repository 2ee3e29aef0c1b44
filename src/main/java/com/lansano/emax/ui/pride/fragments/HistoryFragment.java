/*
 * Shows a points history screen: totals for earned and redeemed points above a list of past
 * orders. A factory packs a history model into the fragment arguments, and onCreate unpacks it.
 * retrieveData then flattens the model's orders into productModels. Later, onCreateView builds the
 * layout and initViews hands that list to a HistoryProductAdapter. Because onCreate runs before
 * onCreateView, the row list is complete before the adapter exists. When the stored store code is
 * not 1, the list and both totals layouts are mirrored for right-to-left reading.
 */
package com.lansano.emax.ui.pride.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.pride.HistoryProductAdapter;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.model.pride.HistoryProductModel;
import com.lansano.emax.model.pride.OrderProductModel;
import com.lansano.emax.model.pride.PrideHistoryModel;
import com.lansano.emax.model.pride.PrideOrdersModel;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * {@link HistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HistoryFragment extends Fragment {
    /**
     * Bundle keys: param1 and param2 hold strings and param3 holds the parcelable history model.
     * The two factories share only param2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private String mParam1;
    private String mParam2;
    private View mRootView;

    private RecyclerView mProductList;
    private EmaxTextView mRedeemedTextView;
    private EmaxTextView mEarnedTextView;
    private EmaxTextView mRedeemedLabel;
    private EmaxTextView mEarnLabel;
    private LinearLayout mRedeemLayout;
    private LinearLayout mEarnLayout;

    /**
     * Set from the param3 argument. It stays null when the fragment came from the string factory;
     * then no rows are built and no totals are written.
     */
    private PrideHistoryModel prideHistoryModel;

    /**
     * Flat row list: each order header row (holder type 1) is followed by that order's product
     * rows (holder type 0).
     */
    private ArrayList<HistoryProductModel> productModels = new ArrayList<>();
    private HistoryProductAdapter historyAdapter;
    private String storeCode = "";

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HistoryFragment.
     */
    public static HistoryFragment newInstance(String param1, String param2) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment from a history model. param2 is stored as a string under the same key
     * the string factory uses.
     */
    public static HistoryFragment newInstance(PrideHistoryModel param1, String param2) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM3, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only when a factory set them. A missing key gives null for its field,
        // and with no model retrieveData adds nothing.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            prideHistoryModel = getArguments().getParcelable(ARG_PARAM3);
            retrieveData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_history, container, false);
        // Store code 1 selects en. Every other value, including 0, selects ar, and initViews then
        // mirrors the layout.
        storeCode = (PreferencesServices.instance().getStoreCode() == 1) ? "en" : "ar";
        initViews();
        return mRootView;
    }

    /**
     * Receives row clicks from the adapter; the handler takes no action.
     */
    HistoryProductAdapter.OnAdapterClickListener productListListener = new HistoryProductAdapter.OnAdapterClickListener() {
        @Override
        public void onListItemClicked(int position) {

        }
    };

    private void retrieveData() {
        // Example: two orders with three products and one product give six rows in this order:
        // header, product, product, product, header, product.
        if ((prideHistoryModel != null) && (prideHistoryModel.getOrders() != null)) {
            if (prideHistoryModel.getOrders() != null) {
                for (PrideOrdersModel ordersModel : prideHistoryModel.getOrders()) {
                    // The header row carries only the order id, date and points. Holder type 1
                    // marks it as an order heading rather than a product.
                    HistoryProductModel model = new HistoryProductModel();
                    model.setProductOrderId(ordersModel.getOrderId());
                    model.setOrderDate(ordersModel.getCreatedAt());
                    model.setPointsUsed(ordersModel.getPoints());
                    model.setHolderType(1);
                    productModels.add(model);
                    for (OrderProductModel productModel : ordersModel.getProducts()) {
                        // Each product row repeats its order's id, date and points, so it holds
                        // everything it needs without the header row.
                        HistoryProductModel productOrderModel = new HistoryProductModel();
                        productOrderModel.setProductOrderId(ordersModel.getOrderId());
                        productOrderModel.setOrderDate(ordersModel.getCreatedAt());
                        productOrderModel.setPointsUsed(ordersModel.getPoints());
                        productOrderModel.setProductName(productModel.getName());
                        productOrderModel.setOrderDate(ordersModel.getCreatedAt());
                        productOrderModel.setProductImage(productModel.getImage());
                        productOrderModel.setProductUrl(productModel.getUrl());
                        productOrderModel.setProductId(productModel.getProductId());
                        productOrderModel.setHolderType(0);
                        productModels.add(productOrderModel);
                    }

                }
            }

        }
    }


    private void initViews() {
        mProductList = (RecyclerView) mRootView.findViewById(R.id.rv_products);
        mRedeemedTextView = (EmaxTextView) mRootView.findViewById(R.id.txt_redeemed_points);
        mEarnedTextView = (EmaxTextView) mRootView.findViewById(R.id.txt_earned_points);
        mRedeemedLabel = (EmaxTextView) mRootView.findViewById(R.id.txt_redeem_label);
        mEarnLabel = (EmaxTextView) mRootView.findViewById(R.id.txt_earn_label);
        mRedeemLayout = (LinearLayout) mRootView.findViewById(R.id.lyt_redeem);
        mEarnLayout = (LinearLayout) mRootView.findViewById(R.id.lyt_earn);

        // Totals are written only when a model was passed; otherwise the text views keep their
        // layout text.
        if (prideHistoryModel != null) {
            if (mEarnedTextView != null) {
                mEarnedTextView.setText(String.valueOf(prideHistoryModel.getEarnedPoints()));
                mRedeemedTextView.setText(String.valueOf(prideHistoryModel.getRedeemedPoints()));
            }
        }

        // productModels was already filled in onCreate, so the adapter is created with the
        // complete row list.
        mProductList.setHasFixedSize(true);
        mProductList.setLayoutManager(new LinearLayoutManager(getContext()));
        historyAdapter = new HistoryProductAdapter(productModels, productListListener);
        mProductList.setAdapter(historyAdapter);

        // Mirror the layout for right-to-left (Arabic) stores
        if (storeCode.equals("ar")) {
            // A 180-degree rotation around the Y axis draws each view flipped horizontally, so
            // left-to-right order becomes right-to-left.
            mProductList.setRotationY(180);
            mRedeemLayout.setRotationY(180);
            mEarnLayout.setRotationY(180);
        }
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
