// The start command's launcher (see README): Android is the host, and here Robolectric stands for
// it. This does only the host's part: the application from the manifest, RendererService's binder
// for bindService, MainActivity created and resumed (with a VIEW intent for -Dduha.open), the main
// looper run until the tab stops loading. The HTTPS stand-in serves -Dduha.site meanwhile. Then it
// writes the window as a PNG and prints the tab and the texts on screen.
package com.torrorel.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;
import com.torrorel.host.Host;
import com.torrorel.host.WebServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class DuhaStart {
    @Test
    public void start() throws Exception {
        HttpsServer server = WebServer.start(Path.of(System.getProperty("duha.site", "stubs/web/site")), 443,
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        try {
            DuhaApplication app = (DuhaApplication) RuntimeEnvironment.getApplication();
            Host.bindRenderer(app);
            String address = System.getProperty("duha.open", "");
            Intent intent = address.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            BrowserSession.Tab tab = activity.controller.session.current();
            Host.idleUntil(() -> !tab.loading && !app.news().checking, 30_000);
            // Photos and late posts arrive on the main looper.
            Host.idleUntil(() -> false, 1_000);
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            Path png = Path.of(System.getProperty("duha.screenshot", "target/duha-start.png")).toAbsolutePath();
            try (OutputStream output = Files.newOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            StringBuilder report = new StringBuilder("\nBaşlık: ").append(tab.title)
                    .append("\nAdres: ").append(tab.address()).append("\nHata: ").append(tab.error)
                    .append("\nEkran görüntüsü: ").append(png).append("\nEkrandaki metinler:\n");
            texts(window, report);
            System.out.println(report);
        } finally {
            server.stop(0);
        }
    }

    private static void texts(View view, StringBuilder report) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            report.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        else if (view instanceof SceneCanvas) report.append("  [sayfa] ").append(view.getContentDescription()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), report);
    }
}
