/*
 * Robolectric tests drive MainActivity through its WebView client: each test builds the activity
 * with start(), then calls shouldInterceptRequest and onPageFinished with URLs as a page load
 * would, and checks what the activity loads, saves or shows. The tests cover splash timing, cookie
 * saving and restoring, back navigation through recorded portal pages, and the quit dialog. The
 * helpers share the activity, web and client fields, so start() must run first, and calling it
 * again replaces all three.
 */
package ecun.app.heng.lyrcw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String START = "https://www.portal.example/m/index.php";
    private static final String LIST = "https://www.portal.example/m/list.php?id=7";
    private static final String ITEM = "https://www.portal.example/m/item.php?id=42";

    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    /**
     * setup() creates, starts and resumes a fresh activity, so each call begins with an empty page
     * history.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.main);
        client = shadowOf(web).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Casts whatever dialog the shadow recorded last, which may be an earlier one if this press
     * showed none.
     */
    private AlertDialog back() {
        activity.onBackPressed();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startLoadsPortalAndHidesSplashAfterThreeSeconds() {
        start();
        assertEquals(START, loaded());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        View splash = activity.findViewById(R.id.splash);
        // Together with the 100 ms below this makes 3000 ms, so the splash must still show just
        // before three seconds and be gone exactly at three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void portalCookiesAreSavedAndSetOnNextStart() {
        start();
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(null);
        cookies.setCookie(LIST, "sid=7");
        cookies.setCookie(LIST, "uid=3");
        client.shouldInterceptRequest(web, LIST);
        // The request to another host must leave the saved string as read for the portal URL.
        client.shouldInterceptRequest(web, "https://cdn.other.example/logo.png");
        assertEquals("sid=7; uid=3", activity.getSharedPreferences("Cookie", Context.MODE_PRIVATE).getString("cookie", null));
        // Clearing the cookies first means the value checked after the second start can only come
        // from shared preferences.
        cookies.removeAllCookies(null);
        start();
        assertEquals("sid=7; uid=3", cookies.getCookie(START));
    }

    @Test
    public void backLoadsPageBeforeCurrentOneAndKeepsReloadedPage() throws InterruptedException {
        start();
        client.shouldInterceptRequest(web, ITEM); // before the first page finishes: not recorded
        client.onPageFinished(web, START);
        // The repeated LIST, the script under /m/js/ and the page outside /m/ must not become
        // history entries, or this back press would load one of them instead of LIST.
        client.shouldInterceptRequest(web, LIST);
        client.shouldInterceptRequest(web, LIST);
        client.shouldInterceptRequest(web, "https://www.portal.example/m/js/app.js");
        client.shouldInterceptRequest(web, "https://www.portal.example/other.php");
        client.shouldInterceptRequest(web, ITEM);
        activity.onBackPressed();
        assertEquals(LIST, loaded());
        // Reloading LIST after going back must not add it again, so the next back press reaches
        // START.
        client.shouldInterceptRequest(web, LIST);
        Thread.sleep(700); // past the 500 ms in which a second back press asks to quit
        activity.onBackPressed();
        assertEquals(START, loaded());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void quitDialogOnFirstPageOrQuickSecondBack() throws InterruptedException {
        start();
        // With no recorded pages, back shows the quit dialog instead of navigating.
        AlertDialog dialog = back();
        assertEquals("是否退出", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Waiting clears the 500 ms window started by the first back press.
        Thread.sleep(700);
        client.onPageFinished(web, START);
        client.shouldInterceptRequest(web, LIST);
        client.shouldInterceptRequest(web, ITEM);
        activity.onBackPressed();
        client.shouldInterceptRequest(web, LIST);
        // This second press comes within 500 ms, so it asks to quit and LIST stays loaded.
        dialog = back();
        assertTrue(dialog.isShowing());
        assertEquals(LIST, loaded());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
