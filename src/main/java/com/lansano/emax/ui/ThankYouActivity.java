package com.lansano.emax.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansano.emax.Constant;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ends the checkout: shows the number of the placed order, or that it failed (orderId "Failed"),
 * with the products of the cart. On success the cart badge is cleared. Continue shopping and back
 * start Home afresh; the top-seller link opens that list.
 */
public class ThankYouActivity extends AppCompatActivity implements View.OnClickListener {

    /** The shop's category of top sellers. */
    private static final String TOP_SELLER_ID = "80";

    private ImageButton back;
    private TextView txtTitle, txtMessage, txtTopSeller, txtContinue;
    private LinearLayout llItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_thank_you);

        back = (ImageButton) findViewById(R.id.back);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtTopSeller = (TextView) findViewById(R.id.txtTopSeller);
        txtContinue = (TextView) findViewById(R.id.txtContinue);
        llItems = (LinearLayout) findViewById(R.id.llItems);

        txtTitle.setTypeface(SplashActivity.fontBold);
        txtMessage.setTypeface(SplashActivity.fontRegular);
        txtTopSeller.setTypeface(SplashActivity.fontSemiBold);
        txtContinue.setTypeface(SplashActivity.fontSemiBold);

        String orderId = getIntent().getStringExtra("orderId");
        if ("Failed".equals(orderId)) {
            txtTitle.setText(R.string.order_failed_title);
            txtMessage.setText(R.string.order_failed);
        } else {
            txtTitle.setText(R.string.thank_you);
            txtMessage.setText(getString(R.string.order_number) + " " + orderId);
            PreferencesServices.getInstance().setCartcount("0");
        }

        // Absent when the order status could not be sent.
        ArrayList<HashMap<String, String>> listCart = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("listCart");
        if (listCart != null) {
            for (HashMap<String, String> item : listCart) {
                View row = getLayoutInflater().inflate(R.layout.row_category, llItems, false);
                TextView txtCat = (TextView) row.findViewById(R.id.txtCat);
                txtCat.setTypeface(SplashActivity.fontRegular);
                txtCat.setText(item.get("qty") + " x " + item.get("name"));
                llItems.addView(row);
            }
        }

        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(this);
        txtTopSeller.setOnClickListener(this);
        txtContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txtTopSeller) {
            // The top-seller list's back then starts Home afresh, as this screen's does.
            Constant.isThankYouTopSeller = true;
            startActivity(new Intent(getApplicationContext(), DrawerClickActivity.class)
                    .putExtra("id", TOP_SELLER_ID)
                    .putExtra("name", getString(R.string.top_sellers))
                    .putExtra("isPage", "Normal"));
        } else {
            goHome();
        }
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    /** Opens Home as a new task, so no checkout screen stays behind. */
    private void goHome() {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
