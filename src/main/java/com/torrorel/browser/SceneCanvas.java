/*
 * A View that draws a PageScene in scene units, scaled by screen density, and routes link
 * activations to onLink. The constructor gathers visible text into a capped content description
 * and keeps up to 20 distinct link addresses. Taps are hit-tested from the last command to the
 * first, after converting pixels to scene units. The same link list backs custom accessibility
 * actions, whose ids map back by offset. One Paint is reused for every command, so onDraw resets
 * its style and underline state each time.
 */
package com.torrorel.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.function.Consumer;

// Bir PageScene'in çizim komutlarını ekrana çizer ve bağlantı dokunuşlarını iletir.
final class SceneCanvas extends View {
    private final PageScene scene;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Consumer<String> onLink;
    private final GestureDetector gestures;
    private final ArrayList<String> accessibleLinks = new ArrayList<>();
    private final Rect clip = new Rect();
    private final RectF visible = new RectF(), borderBox = new RectF();
    private final Paint.FontMetrics metrics = new Paint.FontMetrics();
    /**
     * Drawn inside the scaled canvas, so it is in scene units. null means no overlay.
     */
    RectF highlight;

    SceneCanvas(Context context, PageScene scene, Consumer<String> onLink) {
        super(context);
        this.scene = scene;
        this.onLink = onLink;
        density = getResources().getDisplayMetrics().density;
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        StringBuilder description = new StringBuilder(scene.title).append(". ");
        // Görünür metin sınırlı bir erişilebilirlik açıklamasına, bağlantılar ayrı bir listeye toplanır.
        for (PageScene.Command command : scene.commands) {
            // Length is checked before appending, so the last text added can carry the description
            // past 16000.
            if (description.length() < 16000 && !command.text.isEmpty())
                description.append(command.text).append(' ');
            if (command.href != null && accessibleLinks.size() < 20 && !accessibleLinks.contains(command.href))
                accessibleLinks.add(command.href);
        }
        setContentDescription(description.toString());
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true keeps the detector receiving the rest of the gesture. Without it, the
            // view would drop the events after ACTION_DOWN and taps would never be reported.
            @Override
            public boolean onDown(MotionEvent event) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                performClick();
                // Converts pixels to scene units. For example, at density 2.5 a tap at x=250 tests
                // x=100.
                float x = event.getX() / SceneCanvas.this.density;
                float y = event.getY() / SceneCanvas.this.density;
                // Later commands are drawn on top, so the topmost link wins. A tap that hits no
                // link is still consumed.
                for (int i = scene.commands.size() - 1; i >= 0; i--) {
                    PageScene.Command command = scene.commands.get(i);
                    if (command.href != null && command.rect.contains(x, y)) {
                        onLink.accept(command.href);
                        return true;
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Width is at least what the parent offers. Height is exactly the scene height, so a scene
        // height of 1000 at density 2 measures 2000 px.
        setMeasuredDimension(Math.max(MeasureSpec.getSize(widthSpec), (int) Math.ceil(scene.width * density)),
                (int) Math.ceil(scene.height * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.save();
        canvas.scale(density, density);
        // The clip is read after scaling, so it comes back in scene units, the same units as
        // command.rect.
        canvas.getClipBounds(clip);
        visible.set(clip);
        for (PageScene.Command command : scene.commands) {
            if (!RectF.intersects(command.rect, visible)) continue;
            // The shared paint may still hold stroke style or underline from the previous command.
            paint.setStyle(Paint.Style.FILL);
            paint.setUnderlineText(false);
            if (command.kind.equals("box")) {
                paint.setColor(command.background);
                canvas.drawRoundRect(command.rect, command.radius, command.radius, paint);
                if (command.borderWidth > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(command.borderWidth);
                    paint.setColor(command.border);
                    borderBox.set(command.rect);
                    // A stroke is centred on its path, so insetting by half the width keeps the
                    // border inside the rect. A width of 4 insets by 2.
                    borderBox.inset(command.borderWidth / 2f, command.borderWidth / 2f);
                    canvas.drawRoundRect(borderBox, command.radius, command.radius, paint);
                }
            } else if (command.kind.equals("image")) {
                // A missing bitmap is skipped silently.
                Bitmap image = scene.images.get(command.imageId);
                if (image != null) {
                    paint.setFilterBitmap(true);
                    canvas.drawBitmap(image, null, command.rect, paint);
                }
            } else {
                paint.setTypeface(command.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                paint.setTextSize(command.size);
                paint.setColor(command.foreground);
                paint.setUnderlineText(command.href != null);
                paint.getFontMetrics(metrics);
                // Metin satırı kutu içinde dikey olarak ortalanır.
                float lineHeight = metrics.descent - metrics.ascent;
                // Places the baseline so the line sits centred in the rect. For example, with top
                // 10, height 30, ascent -15 and descent 5, the line height is 20, the offset is 5
                // and the baseline is 30. max(0) keeps a line taller than its box from starting
                // above the top.
                float top = command.rect.top
                        + Math.max(0f, (command.rect.height() - lineHeight) / 2f) - metrics.ascent;
                canvas.drawText(command.text, command.rect.left, top, paint);
            }
        }
        // A translucent fill first, then a 1-unit outline in the same hue.
        if (highlight != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x334F7BDF);
            canvas.drawRect(highlight, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(0xff4f7bdf);
            canvas.drawRect(highlight, paint);
        }
        // Undoes the density scale so later drawing by the framework is unaffected.
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    // Etikette yer alan bağlantılar, erişilebilirlik hizmetinin doğrudan çağırabileceği eylemlere dönüşür.
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        for (int index = 0; index < accessibleLinks.size(); index++) {
            // Action ids are 0x01000000 plus the list index. The list never changes after
            // construction, so the ids stay valid for performAccessibilityAction.
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    0x01000000 + index,
                    "Bağlantı: " + accessibleLinks.get(index)));
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Ids below the base or past the list fall through to the default handling.
        int index = action - 0x01000000;
        if (index >= 0 && index < accessibleLinks.size()) {
            onLink.accept(accessibleLinks.get(index));
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
