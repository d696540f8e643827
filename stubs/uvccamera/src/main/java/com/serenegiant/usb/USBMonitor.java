/*
 * Stand-in for the UVC camera library's USB monitor (not served), over Android's UsbManager: register reports the
 * attached devices and then the attach/detach broadcasts to the listener; requestPermission answers at once when
 * the app already holds the permission, else asks UsbManager and answers on its broadcast; a granted device is
 * opened and handed to onConnect as a control block, which a detach closes after onDisconnect.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    /** An opened device; UVCCamera opens on it while it is open. */
    public static final class UsbControlBlock {
        private UsbDeviceConnection connection;

        UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        synchronized boolean isOpen() {
            return connection != null;
        }

        synchronized void close() {
            if (connection != null) connection.close();
            connection = null;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final PermissionCallback permissionCallback;
    private final Map<String, UsbControlBlock> controlBlocks = new ConcurrentHashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (device == null) return;
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    answer(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    listener.onAttach(device);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbControlBlock block = controlBlocks.remove(device.getDeviceName());
                    if (block != null) {
                        listener.onDisconnect(device, block);
                        block.close();
                    }
                    listener.onDettach(device);
                    break;
                default:
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener, PermissionCallback permissionCallback) {
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
        this.permissionCallback = permissionCallback;
    }

    public synchronized void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        registered = true;
        for (UsbDevice device : usbManager.getDeviceList().values()) listener.onAttach(device);
    }

    public synchronized void unregister() {
        if (!registered) return;
        registered = false;
        context.unregisterReceiver(receiver);
    }

    public void destroy() {
        unregister();
        for (UsbControlBlock block : controlBlocks.values()) block.close();
        controlBlocks.clear();
    }

    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            answer(device, true);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    private void answer(UsbDevice device, boolean granted) {
        permissionCallback.onPermissionResult(device, granted);
        if (!granted) {
            listener.onCancel(device);
            return;
        }
        UsbControlBlock block = controlBlocks.get(device.getDeviceName());
        boolean createNew = block == null;
        if (createNew) {
            block = new UsbControlBlock(usbManager.openDevice(device));
            controlBlocks.put(device.getDeviceName(), block);
        }
        listener.onConnect(device, block, createNew);
    }
}
