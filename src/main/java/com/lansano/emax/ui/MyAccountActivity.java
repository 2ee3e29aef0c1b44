/*
 * Reads the store code and the Pride flag from PreferencesServices at creation, then sends each
 * row's click through one switch to its screen. Sign out first asks for confirmation. Only OK
 * clears the session fields and restarts Home in a fresh task; Cancel just closes the dialog.
 * Editing the profile and registering share RegisterActivity and are told apart by the isRegister
 * extra.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.ui.pride.EmaxPrideActivity;
import com.lansano.emax.ui.pride.PrideCreditActivity;

/**
 * The signed-in customer's account hub: profile, edit profile, change password, orders, wishlist,
 * the Pride pages (Pride credit for Pride members only) and sign out.
 */
public class MyAccountActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private TextView txtHeader, txtProfile, txtEditProfile, txtChangePassword, txtMyOrders, txtMyWishlist,
            txtPride, txtPrideCredit, txtSignOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the store code and Pride flag are read below.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_my_account);

        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtProfile = (TextView) findViewById(R.id.txtProfile);
        txtEditProfile = (TextView) findViewById(R.id.txtEditProfile);
        txtChangePassword = (TextView) findViewById(R.id.txtChangePassword);
        txtMyOrders = (TextView) findViewById(R.id.txtMyOrders);
        txtMyWishlist = (TextView) findViewById(R.id.txtMyWishlist);
        txtPride = (TextView) findViewById(R.id.txtPride);
        txtPrideCredit = (TextView) findViewById(R.id.txtPrideCredit);
        txtSignOut = (TextView) findViewById(R.id.txtSignOut);

        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        // The eight rows share one font and this screen's listener. A new row must be added here
        // and in the switch, or its click does nothing.
        for (TextView row : new TextView[]{txtProfile, txtEditProfile, txtChangePassword, txtMyOrders, txtMyWishlist, txtPride, txtPrideCredit, txtSignOut}) {
            row.setTypeface(SplashActivity.fontRegular);
            row.setOnClickListener(this);
        }
        back.setOnClickListener(this);

        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        // Pride credit is shown to Pride members only, as in the menus.
        txtPrideCredit.setVisibility("1".equals(PreferencesServices.getInstance().getIsPride()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.txtProfile:
                startActivity(new Intent(this, ViewProfileActivity.class));
                break;
            case R.id.txtEditProfile:
                // Passes isRegister false. LoginActivity passes true to open the same screen for a
                // new account.
                startActivity(new Intent(this, RegisterActivity.class).putExtra("isRegister", false));
                break;
            case R.id.txtChangePassword:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.txtMyOrders:
                startActivity(new Intent(this, MyOrderActivity.class));
                break;
            case R.id.txtMyWishlist:
                startActivity(new Intent(this, MyWishlistActivity.class));
                break;
            case R.id.txtPride:
                startActivity(new Intent(this, EmaxPrideActivity.class));
                break;
            case R.id.txtPrideCredit:
                startActivity(new Intent(this, PrideCreditActivity.class));
                break;
            case R.id.txtSignOut:
                // The title is the sign-out string with a question mark added. Nothing is cleared
                // unless the positive button is pressed.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.sign_out) + "?")
                        .setMessage(R.string.sign_out_click)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same state is cleared as by the sign-out of the profile and the menus.
                                PreferencesServices.getInstance().setUserid("");
                                PreferencesServices.getInstance().setLoginstatus(false);
                                PreferencesServices.getInstance().setCartcount("0");
                                PreferencesServices.getInstance().setUserName("");
                                PreferencesServices.getInstance().setCartid("");
                                PreferencesServices.getInstance().setCartKey("");
                                dialog.dismiss();
                                // Clearing the task removes this screen and every account screen
                                // beneath it, so back cannot return to them after sign-out.
                                startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                // The application context lets the toast outlive this activity,
                                // which ends with the cleared task.
                                Toast.makeText(getApplicationContext(), R.string.signout_sucess, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                break;
        }
    }
}
