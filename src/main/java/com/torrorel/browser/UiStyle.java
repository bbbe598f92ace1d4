/*
 * Builds a light or dark palette from the "appearance" preference. "dark" forces dark, "system"
 * follows the night-mode bit, and any other value gives light. The accent comes from preferences.
 * rounded() and ripple() build view backgrounds.
 */
package com.torrorel.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

// Görünüm tercihine göre açık ya da koyu arayüz renkleri.
final class UiStyle {
    final boolean dark;
    final int ink, muted, surface, background, line, accent;

    UiStyle(Context context, SharedPreferences preferences) {
        String appearance = preferences.getString("appearance", "system");
        // && binds tighter than ||, so the night-mode test applies only to "system".
        dark = appearance.equals("dark") || appearance.equals("system")
                && (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        ink = Color.parseColor(dark ? "#F2F0FA" : "#282637");
        muted = Color.parseColor(dark ? "#ACA7BC" : "#777185");
        surface = Color.parseColor(dark ? "#262331" : "#FFFFFF");
        background = Color.parseColor(dark ? "#17151F" : "#F7F7FB");
        line = Color.parseColor(dark ? "#3C374A" : "#E7E4EE");
        accent = preferences.getInt("accent", 0xff7561d4);
    }

    static GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static void ripple(View view, int background, float radius, int accent) {
        // Keeps the accent's RGB at alpha 0x22, so 0xff7561d4 becomes 0x227561d4. The white
        // rounded mask confines the ripple to the same corner radius.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000 | (0xffffff & accent)),
                rounded(background, radius), rounded(Color.WHITE, radius)));
    }
}
