/*
 * Drives MainActivity under Robolectric through its own controls: each test finds a view by
 * visible text or content description, clicks it, and waits for the current tab to finish loading
 * before asserting. start builds the activity with setup() and keeps the launch controller for
 * pause, destroy and configuration changes. settle drains the main looper, then waits through
 * Duha.settle. Assertions check both the session on activity.controller and the text on screen.
 */
package com.torrorel.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs as a user does them, through MainActivity's own controls. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    /**
     * Duha.app binds the renderer to the application before any activity is built.
     */
    private final DuhaApplication app = Duha.app();
    private ActivityController<MainActivity> launch;
    private MainActivity activity;

    private void start(Intent intent) {
        launch = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = launch.get();
        settle();
    }

    private BrowserSession.Tab settle() {
        // Idling the looper runs posted work such as the width callback. Duha.settle then waits up
        // to 30 seconds for the current tab to stop loading.
        shadowOf(Looper.getMainLooper()).idle();
        return Duha.settle(activity.controller);
    }

    private BrowserSession.Tab open(String address) {
        activity.controller.navigate(address);
        return settle();
    }

    /**
     * Parents come before children in depth-first pre-order, so list order follows screen order.
     * The history test relies on this to compare row positions.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }

    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    /** The view showing label, else the one described by it. */
    private static View find(View root, String label) {
        // Visible text is checked before any content description, and the first match in tree
        // order wins.
        for (View view : views(root))
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        // A missing description becomes "null", which never equals a real label.
        for (View view : views(root)) if (label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("Not on screen: " + label);
    }

    private View find(String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    private void click(String label) {
        // performClick runs the listener at once, and settle then waits for any load it started.
        find(label).performClick();
        settle();
    }

    /**
     * Any TextView whose text contains the string counts.
     */
    private boolean shows(String text) {
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        return false;
    }

    private SceneCanvas canvas() {
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof SceneCanvas) return (SceneCanvas) view;
        throw new AssertionError("No page on screen");
    }

    @Test
    public void startRestoresTheSavedSession() {
        start(null);
        open("duha://welcome");
        // The pause on the way down saves the session, and the second start reads it back with its
        // two-entry history.
        launch.pause().stop().destroy();
        start(null);
        BrowserSession.Tab tab = activity.controller.session.current();
        assertEquals("duha://welcome", tab.address());
        assertEquals("Duha'ya hoş geldin", tab.title);
        assertTrue(shows("duha://welcome"));
        assertTrue(canvas().getContentDescription().toString().contains("Duha, sade ve hafif"));
        assertEquals(List.of("duha://home", "duha://welcome"), tab.history);
    }

    @Test
    public void addressBarOpensWhatIsTyped() {
        start(null);
        EditText address = (EditText) find("duha://home");
        address.setText("güneş lekesi");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle();
        // Typed words become a search address with UTF-8 percent-encoding and spaces as %20.
        assertEquals("duha://search?q=g%C3%BCne%C5%9F%20lekesi", activity.controller.session.current().address());
        assertTrue(shows("Geçmişte: güneş lekesi"));
        address.setText("duha://welcome");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Duha'ya hoş geldin", settle().title);
        address.setText("ğ".repeat(2000));
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle();
        assertTrue(shows("Adres çok uzun."));
        // After the over-long attempt fails, the field still shows the last good address.
        assertEquals("duha://welcome", address.getText().toString());
    }

    @Test
    public void viewIntentOpensALocalDocument() {
        Uri uri = Uri.parse("content://documents/yerel.html");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(
                "<title>Yerel belge</title><p>Cihazdan açıldı.</p>".getBytes(StandardCharsets.UTF_8)));
        start(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals("Yerel belge", activity.controller.session.current().title);
        assertTrue(canvas().getContentDescription().toString().contains("Cihazdan açıldı."));
    }

    @Test
    public void tappingALinkOrItsAccessibilityActionFollowsIt() {
        start(null);
        open("duha://welcome");
        SceneCanvas canvas = canvas();
        PageScene.Command link = null;
        // The link command with href engine.html is found in the scene. Its rect is in dp, so it
        // is scaled by density into touch coordinates.
        for (PageScene.Command command : activity.controller.session.current().scene.commands)
            if ("engine.html".equals(command.href)) link = command;
        float density = activity.getResources().getDisplayMetrics().density;
        float x = link.rect.centerX() * density, y = link.rect.centerY() * density;
        // A down and an up 40 ms later at the same point make a tap.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Duha motoru", settle().title);
        assertEquals("duha://engine", activity.controller.session.current().address());
        canvas().performAccessibilityAction(0x01000000, null);
        assertEquals("duha://welcome", settle().address());
    }

    @Test
    public void backForwardAndReload() {
        start(null);
        open("duha://welcome");
        open("duha://engine");
        // A back key down and up pair reaches onBackPressed, which steps back because the position
        // is above 0.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("duha://welcome", settle().address());
        click("İleri");
        BrowserSession.Tab tab = activity.controller.session.current();
        assertEquals("duha://engine", tab.address());
        // Going forward brings the engine page back from cache, and the status line says so.
        // Yenile then clears cacheHit on the same tab object.
        assertTrue(tab.cacheHit);
        assertTrue(shows("Önbellekten"));
        click("Yenile");
        assertFalse(tab.cacheHit);
        assertEquals("Duha motoru", tab.title);
    }

    @Test
    public void tabsOpenMoveSelectAndClose() {
        start(null);
        click("+");
        BrowserSession session = activity.controller.session;
        assertEquals(2, session.tabs.size());
        BrowserSession.Tab welcome = open("duha://welcome");
        // A long press on the welcome tab at index 1 moves it to index 0.
        find("Duha'ya hoş geldin").performLongClick();
        assertSame(welcome, session.tabs.get(0));
        // The label matches the home tab's title text before the plus icon's description, so this
        // selects that tab.
        click("Yeni sekme");
        assertSame(session.tabs.get(1), session.current());
        click("Sekmeyi kapat: Yeni sekme");
        assertSame(welcome, session.current());
        click("Sekmeyi kapat: Duha'ya hoş geldin");
        assertEquals(1, session.tabs.size());
        // Closing the only tab leaves one new home tab in its place.
        assertNotSame(welcome, session.current());
        assertEquals("duha://home", session.current().address());
        // Thirty more taps stop at the tab limit.
        for (int i = 0; i < 30; i++) find("+").performClick();
        assertEquals(BrowserSession.MAX_TABS, session.tabs.size());
    }

    @Test
    public void aNewWidthLaysThePageOutAgain() {
        start(null);
        BrowserSession.Tab tab = open("duha://welcome");
        // The test's default screen gives a layout width of 320 dp.
        assertEquals(320, tab.scene.width, 0.01);
        RuntimeEnvironment.setQualifiers("w480dp");
        // After the width change, the page's layout listener passes 480 to the controller.
        launch.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(480, settle().scene.width, 0.01);
    }

    @Test
    public void historyIsSuggestedSearchedAndForgotten() {
        start(null);
        open("duha://welcome");
        // Reloading gives welcome a second visit, so the frequent order puts it above engine while
        // the recent order puts engine first.
        activity.controller.reload(false);
        settle();
        open("duha://engine");
        open("duha://home");
        String welcome = "Duha'ya hoş geldin\nduha://welcome", engine = "Duha motoru\nduha://engine";
        List<View> rows = views(activity.getWindow().getDecorView());
        assertTrue(rows.indexOf(find(engine)) < rows.indexOf(find(welcome)));
        click("Sık ziyaretler");
        rows = views(activity.getWindow().getDecorView());
        assertTrue(rows.indexOf(find(welcome)) < rows.indexOf(find(engine)));
        click(engine);
        assertEquals("duha://engine", activity.controller.session.current().address());
        // The query "MOTOR" finds "Duha motoru" whatever the case.
        open("duha://search?q=MOTOR");
        assertTrue(shows(engine));
        assertFalse(shows(welcome));
        click("Ziyareti sil: Duha motoru");
        click("Ziyareti sil: Duha motoru");
        assertTrue(shows("Eşleşen ziyaret yok."));
    }

    @Test
    public void settingsChangeTheLookAndClearData() {
        start(null);
        open("duha://welcome");
        click("Ayarlar");
        // Choosing an appearance recreates the activity, so the current one is fetched again from
        // the launch controller.
        click("Koyu");
        activity = launch.get();
        assertTrue(activity.style.dark);
        assertTrue(shows("Vurgu rengi"));
        click("Vurgu rengi: Mavi");
        activity = launch.get();
        assertEquals(0xff2f6fd6, activity.style.accent);
        // Turning news off here is checked at the end, when home no longer shows the panel.
        click("Kapalı");
        click("Geçmişi temizle");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One tap on the red button clears, though "Vazgeç" holds the focus.
        View clear = find(dialog.getWindow().getDecorView(), "Temizle");
        // Touch events go through the real touch path instead of performClick.
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.visits().suggestions(false).isEmpty());
        assertEquals("Geçmiş temizlendi", ShadowToast.getTextOfLatestToast());
        click("Önbelleği temizle");
        assertEquals("Önbellek temizlendi", ShadowToast.getTextOfLatestToast());
        open("duha://home");
        assertFalse(shows("DUHA KEŞFET"));
    }

    @Test
    public void newsPanelFiltersByTopicAndRegion() {
        start(null);
        String sun = "Güneşin etkinliği yaklaşık 11 yıllık döngülerle değişir";
        String school = "Bilim merkezleri öğrencileri deneylerle buluşturuyor";
        ImageView photo = (ImageView) find("Mavi zemin üzerinde sarı bir daire");
        // The photo is polled for up to 10 seconds until a bitmap has loaded.
        assertTrue(com.torrorel.host.Host.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable, 10_000));
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        click("Bilim");
        assertTrue(shows(sun));
        assertFalse(shows(school));
        click("Tümü");
        click("Dünya · Tümü ▾");
        // The region menu is a popup window, so its content view is searched separately from the
        // activity's window.
        find(shadowOf(app).getLatestPopupWindow().getContentView(), "Türkiye").performClick();
        assertTrue(shows(school));
        assertFalse(shows(sun));
        click("Doğa");
        assertTrue(shows("Bu seçimde henüz haber yok."));
        click("Tüm seçkiyi göster");
        assertTrue(shows(sun));
        assertTrue(shows(school));
    }

    @Test
    public void newsArticlesAreHiddenSharedAndOpened() {
        start(null);
        String sun = "Güneşin etkinliği yaklaşık 11 yıllık döngülerle değişir";
        click("Haberi gizle: Bilim merkezleri öğrencileri deneylerle buluşturuyor");
        assertFalse(shows("Bilim merkezleri öğrencileri deneylerle buluşturuyor"));
        click("Yayın ilkeleri");
        // The policy text is searched for in the dialog's own window.
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NewsPanel.POLICY).isShown());
        ShadowDialog.getLatestDialog().dismiss();
        click("Haberi paylaş: " + sun);
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(sun + "\nhttps://science.nasa.gov/sun/", share.getStringExtra(Intent.EXTRA_TEXT));
        // An article row is found by its "title, source" text.
        click(sun + ", NASA");
        assertEquals("https://science.nasa.gov/sun/", activity.controller.session.current().address());
        open("duha://home");
        click("Haberleri gizle");
        assertFalse(shows("DUHA KEŞFET"));
        assertFalse(activity.preferences.getBoolean("news", true));
    }
}
