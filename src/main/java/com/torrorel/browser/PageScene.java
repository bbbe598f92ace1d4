/*
 * Turns the engine's UTF-8 JSON output into page metadata and an ordered list of drawing commands.
 * It rejects an error response, any version other than 2, an out-of-range page size, more than
 * 20000 commands, or any invalid command. Each Command checks its own fields as it is built. The
 * shared number() helper bounds coordinates, and color() converts colours. After construction,
 * callers set images and documentAddress. images starts as an empty map, so image commands draw
 * nothing until bitmaps are supplied.
 */
package com.torrorel.browser;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Motorun sürümlü JSON çıktısından üretilen çizim sahnesi.
final class PageScene {
    /**
     * One draw step of kind box, text or image. The constructor throws on an unknown kind, an
     * image id outside 0..15, a font size outside 6..128, or a negative or non-finite radius or
     * border width.
     */
    static final class Command {
        final String kind, text, href;
        final RectF rect;
        final float size, radius, borderWidth;
        final int foreground, background, border;
        // Yalnızca "image" komutlarında anlamlıdır; diğer komutlarda -1 kalır.
        final int imageId;
        final boolean bold;

        Command(JSONObject o) throws Exception {
            kind = o.getString("kind");
            if (!kind.equals("box") && !kind.equals("text") && !kind.equals("image"))
                throw new IllegalArgumentException("Bilinmeyen çizim komutu.");
            imageId = o.optInt("imageId", -1);
            if (kind.equals("image") && (imageId < 0 || imageId >= 16))
                throw new IllegalArgumentException("Geçersiz görsel kimliği.");
            float x = number(o, "x"), y = number(o, "y");
            // Each of x, y, width and height passes through number(), so each is 0..1,000,000.
            // That puts right and bottom at up to 2,000,000.
            rect = new RectF(x, y, x + number(o, "width"), y + number(o, "height"));
            text = o.optString("text", "");
            // JSON null değeri optString ile "null" dizgesine dönüşeceğinden ayrıca denetlenir.
            href = o.isNull("href") ? null : o.optString("href", null);
            size = (float) o.optDouble("size", 16);
            bold = o.optBoolean("bold", false);
            // A missing size defaults to 16 and passes. NaN fails isFinite before the range test.
            if (!Float.isFinite(size) || size < 6 || size > 128)
                throw new IllegalArgumentException("Geçersiz yazı boyutu.");
            radius = (float) o.optDouble("radius", 0);
            borderWidth = (float) o.optDouble("borderWidth", 0);
            if (!Float.isFinite(radius) || !Float.isFinite(borderWidth) || radius < 0 || borderWidth < 0)
                throw new IllegalArgumentException("Geçersiz kenarlık.");
            // The colours are RGBA longs. Background and border default to 0, which color() maps
            // to fully transparent.
            foreground = color(o.optLong("color", 0x292B38FFL));
            background = color(o.optLong("background", 0L));
            border = color(o.optLong("border", 0L));
        }
    }

    final float width, height;
    final String title;
    final List<Command> commands = new ArrayList<>();
    final JSONArray nodes, warnings;
    final JSONObject anchors;
    int byteSize;
    Map<Integer, Bitmap> images = Collections.emptyMap();
    String documentAddress;

    PageScene(byte[] bytes) throws Exception {
        byteSize = bytes.length;
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The error key is checked before version. A failure object that holds only "error"
        // therefore surfaces as its own message rather than as a missing-key exception.
        if (root.has("error")) throw new IllegalArgumentException(root.getString("error"));
        if (root.getInt("version") != 2) throw new IllegalArgumentException("Motor sürümü uyumsuz.");
        title = root.getString("title");
        width = number(root, "width");
        height = number(root, "height");
        // A width of zero is rejected. Height has a tighter cap of 200000 than the general
        // 1,000,000 bound in number().
        if (!(width > 0 && height > 0 && height <= 200000)) throw new IllegalArgumentException("Geçersiz belge boyutu.");
        JSONArray encoded = root.getJSONArray("commands");
        // The count is checked before any command is built, so an oversized array fails without
        // parsing its items.
        if (encoded.length() > 20000) throw new IllegalArgumentException("Çizim sınırı aşıldı.");
        for (int i = 0; i < encoded.length(); i++) commands.add(new Command(encoded.getJSONObject(i)));
        // nodes is optional and may stay null. warnings and anchors are required, and the get
        // calls throw if they are absent.
        nodes = root.optJSONArray("nodes");
        warnings = root.getJSONArray("warnings");
        anchors = root.getJSONObject("anchors");
    }

    // Sonlu, negatif olmayan ve sınır içindeki sayıları kabul eder.
    static float number(JSONObject root, String key) throws Exception {
        // getDouble throws when the key is missing. NaN, infinities, negatives and values above
        // 1,000,000 all throw below.
        double value = root.getDouble(key);
        if (!Double.isFinite(value) || value < 0 || value > 1_000_000)
            throw new IllegalArgumentException("Geçersiz çizim sayısı.");
        return (float) value;
    }

    // RGBA değerini Android'in ARGB biçimine çevirir.
    static int color(long rgba) {
        // The low byte becomes alpha and the upper three bytes become RGB. For example, 0x11223344
        // gives 0x44112233, and the int cast can make the result negative.
        return (int) (((rgba & 0xffL) << 24) | (rgba >>> 8 & 0x00ffffffL));
    }
}
