/*
 * Supplies the four tabs of the pride credit screen (points, share and save, referrals and
 * history) as fragments with localized titles. The constructor that takes a RewardPointsModel
 * copies its balance, share link, history and special offers into fields, which getItem then
 * passes to each page's fragment. The context-only constructor marks the adapter as having no
 * data, so each page gets empty strings. Because a FragmentStatePagerAdapter can destroy pages and
 * rebuild them through getItem, the page order in getItem and getPageTitle must match the count
 * from getCount.
 */
package com.lansano.emax.adapter.pride;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lansano.emax.R;
import com.lansano.emax.model.pride.PrideHistoryModel;
import com.lansano.emax.model.pride.RewardPointsModel;
import com.lansano.emax.model.pride.SpecialOfferModel;
import com.lansano.emax.ui.pride.fragments.HistoryFragment;
import com.lansano.emax.ui.pride.fragments.MyPointsFragment;
import com.lansano.emax.ui.pride.fragments.MyReferralsFragment;
import com.lansano.emax.ui.pride.fragments.ShareAndSaveFragment;

import java.util.ArrayList;

public class PrideCreditPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * getPageTitle needs this context; the constructor that takes only a FragmentManager leaves it
     * null.
     */
    private Context mContext;
    private RewardPointsModel rewardPointsModel;
    /**
     * These fields stay null when the model passed in is null.
     */
    private Integer balancePoints = null;
    private String shareLink = null;
    private PrideHistoryModel history = null;
    /**
     * The offers are copied into this adapter-owned list, so later changes to the model's list do
     * not reach the pages.
     */
    private ArrayList<SpecialOfferModel> specialOfferModels = new ArrayList<>();
    /**
     * This flag is set to true even for a null model, and the pages then receive the null fields
     * instead of empty strings.
     */
    private boolean isWithData = false;

    public PrideCreditPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public PrideCreditPagerAdapter(FragmentManager fm, Context context, RewardPointsModel rewardPointsModel) {
        super(fm);
        this.mContext = context;
        this.rewardPointsModel=rewardPointsModel;
        isWithData = true;
        if (rewardPointsModel != null){
            balancePoints = rewardPointsModel.getBalancePoints();
            shareLink = rewardPointsModel.getShareLink();
            history = rewardPointsModel.getHistory();
            if (rewardPointsModel.getSpecialOfferModels() != null)
                specialOfferModels.addAll(rewardPointsModel.getSpecialOfferModels());
        }
    }

    public PrideCreditPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
        isWithData = false;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position) {
            case 0:
                // Without data, each page's factory gets two empty strings; with data, it gets the
                // matching field, for example the balance and the offers for the points page.
                if (!isWithData)
                    return MyPointsFragment.newInstance("","");

                return MyPointsFragment.newInstance(balancePoints, specialOfferModels);
            case 1:
                if (!isWithData)
                    return ShareAndSaveFragment.newInstance("","");

                return ShareAndSaveFragment.newInstance(shareLink,"");
            case 2:
                if (!isWithData)
                    return MyReferralsFragment.newInstance("","");

                return MyReferralsFragment.newInstance("","");
            case 3:
                if (!isWithData)
                    return HistoryFragment.newInstance("", "");

                return HistoryFragment.newInstance(history, "");
        }
        // Positions outside 0 to 3 return null; getCount keeps the pager inside that range.
        return null;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getResources().getString(R.string.label_my_points);
            case 1:
                return mContext.getResources().getString(R.string.label_share_n_save);
            case 2:
                return mContext.getResources().getString(R.string.label_my_referrals);
            case 3:
                return mContext.getResources().getString(R.string.label_history);
        }
        return null;
    }

    @Override
    public int getCount() {
        // This fixed count must match the four cases handled in getItem and getPageTitle.
        return 4;
    }

}
