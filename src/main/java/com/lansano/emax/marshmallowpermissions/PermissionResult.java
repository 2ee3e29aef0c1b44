/*
 * Callback pair that reports whether a requested permission was granted.
 */
package com.lansano.emax.marshmallowpermissions;

public interface PermissionResult {
    public void permissionGranted();

    public void permissionDenied();
}
