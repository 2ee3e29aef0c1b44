/*
 * Sends taps on OneSignal push notifications to an app screen chosen from the notification's
 * additional data. notificationOpened tests the flags in a fixed order (is_product, then is_list,
 * then is_banner values category, product and link), and the first match builds an intent carrying
 * ids from the payload plus is_push "true"; anything else opens SplashActivity. Every launch goes
 * through the stored Application context, so every intent carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.lansano.emax.notification;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.lansano.emax.ui.BrandStoreActivity;
import com.lansano.emax.ui.ConditionOfUseActivity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.SplashActivity;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class NotificationClickHandler implements OneSignal.NotificationOpenedHandler {

    /**
     * Application rather than Activity context, so each startActivity call here needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Application mContext;

    public NotificationClickHandler(Application context) {
        this.mContext = context;
    }

    /*
     * Opens the screen named by the notification's additional data.
     */
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        OSNotificationAction.ActionType actionType = result.action.type;

        JSONObject data = result.notification.payload.additionalData;
        String customKey;

        // Without additional data this handler starts no screen at all.
        if (data != null) {
            // Passing null as the fallback makes a missing key yield null, so the log line runs
            // only when customkey is present.
            customKey = data.optString("customkey", null);
            if (customKey != null)
                Log.i("OneSignalExample", "customkey set with value: " + customKey);

            // optString without a fallback returns an empty string for a missing key, so these
            // values are never null and the emptiness checks below do the real testing.
            String is_product = result.notification.payload.additionalData.optString("is_product");
            String is_list = result.notification.payload.additionalData.optString("is_list");
            String is_banner = result.notification.payload.additionalData.optString("is_banner");
            String product_id = result.notification.payload.additionalData.optString("productid");
            String listName = result.notification.payload.additionalData.optString("name");
            String sku = result.notification.payload.additionalData.optString("sku");

            String bannerId = result.notification.payload.additionalData.optString("banner_id");
            String bannerName = result.notification.payload.additionalData.optString("banner_name");

            String page_id = result.notification.payload.additionalData.optString("page_id");

            // Once is_product is "true" the other flags are never consulted: without both
            // productid and sku it opens SplashActivity rather than trying the list or banner
            // branches.
            if (is_product != null && is_product.equals("true")) {
                if (product_id != null && !product_id.isEmpty() && sku != null && !sku.isEmpty()) {
                    Intent intent = new Intent(mContext, ProductViewActivity.class);
                    // REORDER_TO_FRONT brings an existing ProductViewActivity in the task to the
                    // front instead of creating a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("productid", product_id);
                    intent.putExtra("sku", sku);
                    intent.putExtra("type", "");
                    intent.putExtra("stock", "true");
                    intent.putExtra("is_push", "true");
                    mContext.startActivity(intent);
                } else {
                    mContext.startActivity(new Intent(mContext, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            } else if (is_list != null && is_list.equals("true")
                    && listName != null && !listName.isEmpty()) {

                Intent intent = new Intent(mContext, DrawerClickActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("name", listName);
                intent.putExtra("isPage", "Normal");
                intent.putExtra("id", "");
                intent.putExtra("is_push", "true");
                mContext.startActivity(intent);
            } else if (is_banner != null && is_banner.equals("category")
                    && bannerId != null && !bannerId.isEmpty()) {
                // Only banner_id is checked here; bannerName may be empty.
                mContext.startActivity(new Intent(mContext, BrandStoreActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("id", bannerId)
                        .putExtra("name", bannerName)
                        .putExtra("is_push", "true")
                );
            } else if (is_banner != null && is_banner.equals("product")
                    && !product_id.isEmpty() && !sku.isEmpty()) {
                // Example: {"is_banner":"product","productid":"12","sku":"A1"} fails the earlier
                // branches because is_product and is_list are empty, and opens ProductViewActivity
                // with productid 12 and sku A1; unlike the is_product branch it sends no stock
                // extra and no REORDER_TO_FRONT flag.
                mContext.startActivity(new Intent(mContext, ProductViewActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("productid", product_id)
                        .putExtra("sku", sku)
                        .putExtra("type", "")
                        .putExtra("is_push", "true")
                );
            } else if (is_banner != null && is_banner.equals("link") && !page_id.isEmpty()) {
                mContext.startActivity(new Intent(mContext, ConditionOfUseActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("pageId", page_id)
                        .putExtra("is_push", "true")
                );
            } else {
                // Fallback for any unrecognised or incomplete payload, for example is_banner
                // "link" with an empty page_id.
                mContext.startActivity(new Intent(mContext, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        }
    }
}
