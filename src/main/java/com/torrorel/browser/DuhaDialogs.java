/*
 * Builds a modal card dialog entirely in code. It has a drawn icon, a close button, a title, a
 * message and one or two action buttons. show assembles the view tree, sets up the window, and
 * only after dialog.show() sizes the window to the measured card. It then gives initial focus to
 * the cancel button if there is one, otherwise to the primary button. The label, button and dp
 * helpers are shared, and every size is given in dp and converted with the owner's display
 * density.
 */
package com.torrorel.browser;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.PointerIcon;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class DuhaDialogs {
    private DuhaDialogs() {}

    /**
     * When destructive is set, the dialog shows a trash icon, a red primary button and a "Vazgeç"
     * button that takes initial focus outside touch mode, and outside touches do not cancel it.
     * The primary button dismisses first, then runs accepted if it is non-null.
     */
    static Dialog show(Activity owner, UiStyle style, String title, String body, String action,
        boolean destructive, Runnable accepted) {
        final Dialog dialog = new Dialog(owner);
        // The system title bar is removed because the header row and heading are drawn inside the
        // card.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(owner); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(owner, 24), dp(owner, 24), dp(owner, 24), dp(owner, 24));
        GradientDrawable bg = UiStyle.rounded(style.surface, dp(owner, 24));
        bg.setStroke(dp(owner, 1), style.line); card.setBackground(bg);

        LinearLayout header = new LinearLayout(owner); header.setGravity(Gravity.CENTER_VERTICAL);
        // The icon is drawn as accent strokes shifted by (4,7) dp. A destructive dialog gets a bin
        // body, lid line, handle and two slots; otherwise a circle with a line and a dot.
        View sigil = new View(owner) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                super.onDraw(c); p.setColor(style.accent);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(owner, 2));
                p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
                c.save(); c.translate(dp(owner, 4), dp(owner, 7));
                if (destructive) {
                    c.drawRoundRect(dp(owner, 5), dp(owner, 8), dp(owner, 25), dp(owner, 30),
                        dp(owner, 3), dp(owner, 3), p);
                    c.drawLine(dp(owner, 2), dp(owner, 8), dp(owner, 28), dp(owner, 8), p);
                    c.drawRoundRect(dp(owner, 10), dp(owner, 2), dp(owner, 20), dp(owner, 8),
                        dp(owner, 2), dp(owner, 2), p);
                    c.drawLine(dp(owner, 12), dp(owner, 14), dp(owner, 12), dp(owner, 24), p);
                    c.drawLine(dp(owner, 18), dp(owner, 14), dp(owner, 18), dp(owner, 24), p);
                } else {
                    c.drawCircle(dp(owner, 15), dp(owner, 16), dp(owner, 13), p);
                    c.drawLine(dp(owner, 15), dp(owner, 14), dp(owner, 15), dp(owner, 23), p);
                    c.drawPoint(dp(owner, 15), dp(owner, 9), p);
                }
                c.restore();
            }
        };
        // The icon is decorative, so screen readers skip it.
        sigil.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Zero width with weight 1 makes the icon fill the row and pushes the close button to the
        // end.
        header.addView(sigil, new LinearLayout.LayoutParams(0, dp(owner, 44), 1));
        // The close button cancels rather than dismisses, like an outside touch or the back key.
        TextView close = button(owner, style, "×", false, false, dialog::cancel);
        close.setContentDescription("Pencereyi kapat"); header.addView(close);
        card.addView(header);

        TextView heading = label(owner, title, 23, style.ink, true);
        heading.setPadding(0, dp(owner, 14), 0, dp(owner, 10));
        // The heading flag needs API 28, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        card.addView(heading);
        TextView message = label(owner, body, 14, style.muted, false);
        message.setLineSpacing(dp(owner, 4), 1); message.setPadding(0, 0, 0, dp(owner, 24));
        card.addView(message);

        LinearLayout actions = new LinearLayout(owner); actions.setGravity(Gravity.END);
        TextView cancel = null;
        if (destructive) {
            cancel = button(owner, style, "Vazgeç", false, false, dialog::cancel);
            // With weight 1 each, Vazgeç and the primary button split the row evenly with a 10dp
            // gap.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.rightMargin = dp(owner, 10); actions.addView(cancel, lp);
        }
        // The dialog is dismissed before accepted runs.
        TextView primary = button(owner, style, action, true, destructive, () -> {
            dialog.dismiss(); if (accepted != null) accepted.run();
        });
        actions.addView(primary, new LinearLayout.LayoutParams(destructive ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, destructive ? 1 : 0));
        card.addView(actions);

        ScrollView scroll = new ScrollView(owner); scroll.setFillViewport(false);
        scroll.addView(card); dialog.setContentView(scroll);
        // Non-destructive dialogs close when the user touches outside them.
        dialog.setCanceledOnTouchOutside(!destructive);
        Window window = dialog.getWindow();
        if (window != null) {
            // The window background is transparent so the card's rounded corners and border show
            // over the 46% dim.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The owner's FLAG_SECURE is copied, so the dialog keeps the activity's screenshot
            // protection.
            if ((owner.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0)
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            WindowManager.LayoutParams p = window.getAttributes();
            p.dimAmount = 0.46f; window.setAttributes(p);
        }
        dialog.show();
        if (window != null) {
            // Width is the smaller of 440dp and the screen width less 32dp. At density 2 on a
            // 720px screen that is min(880, 656) = 656px.
            int width = Math.min(dp(owner, 440),
                owner.getResources().getDisplayMetrics().widthPixels - dp(owner, 32));
            card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Height is the card's measured height capped at 80% of the screen; taller content
            // scrolls inside the ScrollView.
            window.setLayout(width, Math.min(card.getMeasuredHeight(),
                (int) (owner.getResources().getDisplayMetrics().heightPixels * 0.8f)));
        }
        (cancel == null ? primary : cancel).requestFocus();
        return dialog;
    }

    /**
     * text sizes are in sp; bold uses the default typeface.
     */
    private static TextView label(Activity owner, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(owner); view.setText(text); view.setTextSize(sp);
        view.setTextColor(color); if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }
    private static TextView button(Activity owner, UiStyle s, String text, boolean primary,
        boolean danger, Runnable action) {
        // Primary buttons use white text on the accent colour, or on red when danger is set. Other
        // buttons use ink text on the background colour.
        TextView view = label(owner, text, 14, primary ? Color.WHITE : s.ink, true);
        view.setGravity(Gravity.CENTER); view.setMinHeight(dp(owner, 48)); view.setMinWidth(dp(owner, 48));
        view.setPadding(dp(owner, 16), dp(owner, 10), dp(owner, 16), dp(owner, 10));
        UiStyle.ripple(view, primary ? (danger ? 0xffc2384c : s.accent) : s.background,
            dp(owner, 12), s.accent);
        // Not focusable in touch mode, so the first tap clicks instead of only taking focus.
        view.setFocusable(true); view.setFocusableInTouchMode(false);
        // Screen readers announce the TextView as a Button.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host,
                AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName("android.widget.Button");
            }
        });
        view.setOnClickListener(ignored -> action.run());
        // A focused button is shown by dropping its opacity to 78%.
        view.setOnFocusChangeListener((ignored, focused) -> view.setAlpha(focused ? 0.78f : 1f));
        view.setPointerIcon(PointerIcon.getSystemIcon(owner, PointerIcon.TYPE_HAND));
        return view;
    }
    private static int dp(Activity owner, int value) {
        // Converts dp to pixels, rounding: 24dp at density 2.75 gives 66px.
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }
}
