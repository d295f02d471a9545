// Stand-in for the Zebra printer SDK: only what the app calls.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

public class ZebraImageAndroid {
    private final Bitmap bitmap;

    public ZebraImageAndroid(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The wrapped bitmap, or null; read by the stand-in printer. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
