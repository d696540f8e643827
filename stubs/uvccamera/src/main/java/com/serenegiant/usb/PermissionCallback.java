/*
 * Stand-in for the UVC camera library's permission callback (not served): the answer to a permission request.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

public interface PermissionCallback {
    void onPermissionResult(UsbDevice device, boolean granted);
}
