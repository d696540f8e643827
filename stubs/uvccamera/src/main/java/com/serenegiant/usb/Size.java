/*
 * Stand-in for the UVC camera library's frame size (not served): a width and height in one frame format
 * (type: the UVC format descriptor's subtype, 4 uncompressed, 6 MJPEG).
 */
package com.serenegiant.usb;

public class Size {
    public final int type;
    public final int width;
    public final int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
