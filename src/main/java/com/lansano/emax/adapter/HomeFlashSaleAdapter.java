/*
 * Shows flash-sale products with prices, a discount badge, a stock line and a live countdown to
 * each deal's end, measured against the server's clock rather than the device's. The constructor
 * reads the server time from the first item's "current-time". A background timer then advances
 * that clock by one second each second and posts a refresh to the handler. Every bound holder is
 * kept in a shared list; each refresh walks that list and restarts each holder's CountDownTimer
 * from the new clock. The map of timers keyed by text view keeps at most one countdown running per
 * row view, and detaching the adapter stops them all.
 */
package com.lansano.emax.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.SplashActivity;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class HomeFlashSaleAdapter extends RecyclerView.Adapter<HomeFlashSaleAdapter.MyViewHolder> {
    private Context context;
    private ArrayList<HashMap<String, String>> mItems;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created on the thread that builds the adapter, so the posted refresh runs on that thread's
     * looper, normally the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Parses both the server's "current-time" and each deal's "deal_to_date" in the device's
     * default time zone, so both sides of the subtraction are read the same way.
     */
    private DateFormat df;
    /**
     * volatile because the timer thread writes this and the handler's thread reads it.
     */
    private volatile Date server_date;
    /**
     * Holders that have been bound at least once. Nothing here removes them, so the list grows to
     * the number of holders the recycler creates.
     */
    private List<HomeFlashSaleAdapter.MyViewHolder> lstHolders;
    private volatile long currentTimeMillis;
    private Timer tmr;
    /**
     * Keyed by the row's timer view, not by product, so rebinding a recycled row to another
     * product cancels the old product's countdown before the new one starts.
     */
    private HashMap<TextView, CountDownTimer> counters;
    private String countryCode = "";

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout main;
        TextView txtTimer, txtProductName, txtOldPrice, txtPrice, txtDiscount, txtQty;
        ImageView imgProduct;
        /**
         * The map this holder last showed; every refresh reads its "deal_to_date" again.
         */
        HashMap<String, String> mProduct;


        public MyViewHolder(View view) {
            super(view);
            imgProduct = view.findViewById(R.id.imgProduct);
            txtProductName = view.findViewById(R.id.txtProductName);
            txtPrice = view.findViewById(R.id.txtPrice);
            txtOldPrice = view.findViewById(R.id.txtOldPrice);
            txtDiscount = view.findViewById(R.id.txtDiscount);
            txtTimer = view.findViewById(R.id.txtTimer);
            txtQty = view.findViewById(R.id.txtQty);
            main = view.findViewById(R.id.main);
            txtProductName.setTypeface(SplashActivity.fontRegular);
            txtPrice.setTypeface(SplashActivity.fontBold);
            txtOldPrice.setTypeface(SplashActivity.fontRegular);
            txtDiscount.setTypeface(SplashActivity.fontRegular);
            txtQty.setTypeface(SplashActivity.fontRegular);
            txtTimer.setTypeface(SplashActivity.fontRegular);
            // Both lines start visible; setData hides the stock line per item.
            txtTimer.setVisibility(View.VISIBLE);
            txtQty.setVisibility(View.VISIBLE);

        }

        /**
         * Fills the row from one product map, then starts its countdown straight away from the
         * latest server time instead of waiting up to a second for the next refresh.
         */
        public void setData(HashMap<String, String> items) {
            mProduct = items;
            Picasso.with(context)
                    .load(mProduct.get("small_image"))
                    .error(R.drawable.phone)
                    .placeholder(R.drawable.phone)
                    .into(imgProduct);
            txtProductName.setText(mProduct.get("name"));
            txtQty.setText(mProduct.get("qty") + " " + context.getString(R.string.product_left));
            // The stock line shows only when "show_qty_remain" is exactly "1". A null or any other
            // value hides it.
            if (mProduct.get("show_qty_remain") != null && mProduct.get("show_qty_remain").equals("1")) {
                txtQty.setVisibility(View.VISIBLE);
            } else {
                txtQty.setVisibility(View.GONE);
            }

            // Read on every bind, so a change of store shows on the next bind without a new
            // adapter.
            countryCode=PreferencesServices.getInstance().getCountryStoreCode();

            // Each pair of store codes picks one currency prefix, used for both the current and
            // the old price.
            if (countryCode.equals("s001")||countryCode.equals("s002")){
                txtPrice.setText("AED " + mProduct.get("price"));
                txtOldPrice.setText("AED " + mProduct.get("old-price"));
            } else if (countryCode.equals("s005")||countryCode.equals("s006")) {
                txtPrice.setText("QAR " + mProduct.get("price"));
                txtOldPrice.setText("QAR " + mProduct.get("old-price"));
            } else if (countryCode.equals("s003")||countryCode.equals("s004")) {
                txtPrice.setText("OMR " + mProduct.get("price"));
                txtOldPrice.setText("OMR " + mProduct.get("old-price"));
            }

            // OR-ing the flag adds strike-through and keeps the other paint flags, so repeated
            // binds leave it set just once.
            txtOldPrice.setPaintFlags(txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txtDiscount.setText(mProduct.get("discount") + "%\n" + context.getString(R.string.off));
            // When the two prices match, ignoring case, the old price is hidden with INVISIBLE,
            // which keeps its space so rows stay aligned.
            if (mProduct.get("price").equalsIgnoreCase(mProduct.get("old-price"))) {
                txtOldPrice.setVisibility(View.INVISIBLE);
            } else {
                txtOldPrice.setVisibility(View.VISIBLE);
            }

            updateTimeRemaining(currentTimeMillis);

        }

        /**
         * Computes the time left as deal end minus the given server time, then replaces this row's
         * countdown with a new one of that length that ticks each second. For example, an end
         * 90,061,000 ms past currentTime starts the display at about "1D 1:1:1".
         */
        public void updateTimeRemaining(long currentTime) {

            Date endDate = null;
            // An end date that cannot be parsed is logged and leaves endDate null. That row then
            // gets no new countdown, and its timer text stays as it was.
            try {
                endDate = df.parse(mProduct.get("deal_to_date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (endDate != null) {
                long timeDiff = endDate.getTime() - currentTime;

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timeDiff);

                // Cancelling first matters because a fresh countdown is built on every refresh;
                // without it, old and new timers would both write to the same view.
                CountDownTimer existCountDownTimer = counters.get(txtTimer);
                if (existCountDownTimer != null) {
                    existCountDownTimer.cancel();
                }

                // If the end has already passed, the length is zero or less, and CountDownTimer
                // then calls onFinish at once, which shows the expired text.
                CountDownTimer countDownTimer = new CountDownTimer(timeDiff, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Subtracting the larger units leaves each part below one of the next
                        // unit. With 90,061,000 ms that gives 1 day, 25−24 = 1 hour, 1501−1500 = 1
                        // minute and 90061−90060 = 1 second, printed without zero padding.
                        long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                        String remain = days + "D " + hours + ":" + minutes + ":" + seconds;
                        txtTimer.setText(context.getString(R.string.ends_in) + " " + remain);
                    }

                    @Override
                    public void onFinish() {
                        txtTimer.setText(context.getString(R.string.offer_expire));
                    }
                };
                counters.put(txtTimer, countDownTimer);
                countDownTimer.start();

            }
        }

    }

    /**
     * Takes the same lock as onBindViewHolder, then restarts every kept holder from the latest
     * clock, including holders that are off screen.
     */
    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lstHolders) {
                Iterator iterator = lstHolders.iterator();
                while (iterator.hasNext()) {
                    MyViewHolder eachHolder = (MyViewHolder) iterator.next();
                    eachHolder.updateTimeRemaining(currentTimeMillis);
                }
            }
        }
    };


    /**
     * Needs a non-empty list whose first item carries a "current-time" in the pattern below,
     * because that value seeds the clock.
     */
    public HomeFlashSaleAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
        this.context = context;
        this.mItems = mItems;
        counters = new HashMap<>();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            server_date = df.parse(mItems.get(0).get("current-time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        currentTimeMillis = server_date.getTime();
        lstHolders = new ArrayList<>();
        // The clock starts ticking as soon as the adapter exists, before it is attached to any
        // list.
        startUpdateTimer();

    }

    // Advances the server clock by one second every second and refreshes the holders' timers.
    private void startUpdateTimer() {
        // java.util.Timer runs on its own background thread, so views are touched only through
        // mHandler. It runs until the list lets this adapter go.
        tmr = new Timer();
        tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                Calendar myCalendar = Calendar.getInstance();
                myCalendar.setTime(server_date);
                // Adds one second to the last server time instead of reading the device clock, so
                // the countdowns stay on server time.
                myCalendar.add(Calendar.SECOND, 1);
                server_date = myCalendar.getTime();
                currentTimeMillis = server_date.getTime();
                mHandler.post(updateRemainingTimeRunnable);
            }
        }, 1000, 1000);
    }


    /**
     * The list lets this adapter go (a refreshed feed sets a new one): the clock, its pending
     * refresh and the rows' countdowns stop.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        tmr.cancel();
        mHandler.removeCallbacks(updateRemainingTimeRunnable);
        // Cancels the latest countdown of each row view; earlier ones were already cancelled when
        // they were replaced.
        for (CountDownTimer countDownTimer : counters.values()) {
            countDownTimer.cancel();
        }
    }

    @Override
    public HomeFlashSaleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_home_view, parent, false);

        return new HomeFlashSaleAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final HomeFlashSaleAdapter.MyViewHolder holder, final int position) {
        final HashMap<String, String> home = mItems.get(position);
        holder.setData(home);
        // The once-a-second refresh restarts the countdown of every holder kept here.
        synchronized (lstHolders) {
            // ViewHolder does not override equals, so this check is by identity and keeps each
            // holder once, however often it is rebound.
            if (!lstHolders.contains(holder)) {
                lstHolders.add(holder);
            }
        }
        // A new listener per bind captures this row's map, so the click matches the product shown
        // now.
        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, home.get("id"));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, home.get("name"));
                params.putString("item_sku", home.get("sku"));
                mFirebaseAnalytics.logEvent("Product_View", params);
                // The product screen gets id, sku, stock and type from the map. The analytics
                // event logged just before carries id, name and sku.
                context.startActivity(new Intent(context, ProductViewActivity.class).putExtra("productid", home.get("id")).putExtra("sku", home.get("sku")).putExtra("stock", home.get("stock")).putExtra("type", home.get("type")));
            }
        });


    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
