package com.lansano.emax;

import android.content.Intent;
import android.widget.EditText;

import com.lansano.emax.ui.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Account jobs: log in, sign up, my account, addresses, orders, wishlist, contact, content pages.
 */
public class AccountJobsTest extends ShopTest {

    /** E1: a customer logs in; the app keeps who is logged in. */
    @Test
    public void logIn() throws Exception {
        final LoginActivity login = open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.edtEmail)).setText("ali@example.com");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("Secret123");
        login.findViewById(R.id.txtLogin).performClick();
        waitFor("login", login::isFinishing);
        assertEquals("1", PreferencesServices.getInstance().getUserid());
        assertTrue(PreferencesServices.getInstance().getLoginstatus());
    }
}
