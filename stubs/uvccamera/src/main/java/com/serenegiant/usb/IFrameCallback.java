/*
 * Stand-in for the UVC camera library's frame callback (not served): receives each preview frame.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
