/*
 * Gives subclasses one call that checks and requests a set of runtime permissions and reports a
 * single granted or denied answer. askCompactPermissions stores the callback, then either answers
 * at once or starts the system request; onRequestPermissionsResult later uses that stored
 * callback. Only one request is tracked at a time, so a second call made before the answer
 * replaces the first callback.
 */
package com.lansano.emax.marshmallowpermissions;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base screen that asks for runtime permissions and answers through a PermissionResult.
 */
public class ActivityManagePermission extends AppCompatActivity {

    /**
     * Ties the system's answer back to this class. Results that carry any other request code are
     * ignored.
     */
    private static final int PERMISSION_REQUEST = 1;
    private PermissionResult permissionResult;

    /**
     * Answers granted at once when every permission is already held (or below Android 6);
     * otherwise asks the user and answers when the user has chosen.
     */
    public void askCompactPermissions(String[] permissions, PermissionResult result) {
        permissionResult = result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isGranted(permissions)) {
            result.permissionGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
        }
    }

    /**
     * Stops at the first permission that is not held. An empty array counts as all granted.
     */
    private boolean isGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST || permissionResult == null) {
            return;
        }
        // An empty result array, which the system gives when the request is interrupted, counts as
        // denied. Otherwise a single refusal denies the whole set; for example, the results
        // {granted, denied} give false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionResult.permissionGranted();
        } else {
            permissionResult.permissionDenied();
        }
    }
}
