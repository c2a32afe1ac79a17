/*
 * Immutable width-and-height pair, built only through create, that can also estimate how many
 * bytes a bitmap of that size needs for a given pixel config.
 */
package com.vellevio.workplace.core.preview.ui;

import android.graphics.Bitmap;

public class Geometry {

    private final int width;

    private final int height;

    private Geometry(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Geometry create(int width, int height) {
        return new Geometry(width, height);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "[w: " + width + ", h: " + height + "]";
    }


    /**
     * Bytes per pixel are 4 for ARGB_8888 and any other config, 2 for RGB_565 and ARGB_4444, and 1
     * for ALPHA_8, so 10x20 in RGB_565 gives 400.
     */
    public int getByteCount(Bitmap.Config config) {
        switch (config) {
            case ARGB_8888: return width * height * 4;
            case RGB_565:
            case ARGB_4444: return width * height * 2;
            case ALPHA_8: return width * height;
            default: return width * height * 4;
        }
    }

    public int getArgb8888ByteCount() { return getByteCount(Bitmap.Config.ARGB_8888); }
}
