/*
 * Lets native code render a UTF-8 document at a viewport width while measuring text with Android
 * Paint through TextMeasurer; the library loads once when the class initialises.
 */
package com.torrorel.browser;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.charset.StandardCharsets;

final class NativeEngine {
    static final class TextMeasurer {
        private final Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        public float measure(byte[] utf8, float pixels, boolean bold) {
            paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setTextSize(pixels);
            return paint.measureText(new String(utf8, StandardCharsets.UTF_8));
        }
    }

    private NativeEngine() {}

    static {
        System.loadLibrary("duha");
    }

    static native byte[] render(byte[] utf8, int viewportWidth, TextMeasurer measurer);
}
