/*
 * Robolectric tests of GameActivity seen from outside. start goes through MainActivity, so the
 * activity gets the real launch intent, and webView reads the shadow of its WebView to see what
 * was loaded. The tests cover the page's base URL and contents, the device line, starting without
 * the game extra, and how pause, resume and Back reach the page as javascript: URLs.
 */
package co.galsavia.hybrgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** Starts GameActivity as the app does: with the intent that the launcher sends. */
    static ActivityController<GameActivity> start() {
        // setupActivity drives MainActivity through create, start and resume, so the intent it
        // started is recorded on its shadow.
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        assertTrue(launcher.isFinishing());
        // Builds GameActivity from that recorded intent, and setup() carries it through to a
        // resumed, visible state.
        return Robolectric.buildActivity(GameActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    static ShadowWebView webView(Activity activity) {
        // findViewById is generic, and the cast picks the shadowOf overload that returns a
        // ShadowWebView.
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void launcherOpensTheBundledGame() {
        GameActivity game = start().get();
        WebView webView = game.findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL page = webView(game).getLastLoadDataWithBaseURL();
        // The page is loaded as data with the game folder as its base, so relative links resolve
        // inside assets/games/sample.
        assertEquals("file:///android_asset/games/sample/", page.baseUrl);
        assertTrue(page.data.contains("Language: en"));
        // No "[[" may remain anywhere in the loaded page text.
        assertFalse(page.data.contains("[["));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(webView(game).getJavascriptInterface("android"));
    }

    @Test
    public void deviceNameNamesTheMakerOnce() {
        // With maker "acme" and a model already starting with it, the line reads "ACME 7" with no
        // repeat; with model "X1" the maker is capitalized and put first, giving "Acme X1". The
        // trailing "<" pins the end of the line, so a doubled name cannot pass.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("ACME 7");
        assertTrue(webView(start().get()).getLastLoadDataWithBaseURL().data.contains("Device: ACME 7<"));
        ShadowBuild.setModel("X1");
        assertTrue(webView(start().get()).getLastLoadDataWithBaseURL().data.contains("Device: Acme X1<"));
    }

    @Test
    public void withoutTheGameExtraNothingLoads() {
        // setupActivity sends a bare intent with no "game" extra, so no page is loaded, yet the
        // activity stays open.
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        assertNull(webView(game).getLastLoadDataWithBaseURL());
        assertFalse(game.isFinishing());
    }

    @Test
    public void pauseResumeAndBackReachThePage() {
        ActivityController<GameActivity> controller = start();
        GameActivity game = controller.get();
        controller.pause();
        // Each lifecycle step reaches the page by loading a javascript: URL, so the last loaded
        // URL shows the most recent call.
        assertEquals("javascript:window.notifyAppIsInBackground()", webView(game).getLastLoadedUrl());
        controller.resume();
        assertEquals("javascript:window.notifyAppIsInForeground()", webView(game).getLastLoadedUrl());
        // Only the immersive and fullscreen bits are compared; any other flags may be set as well.
        int flags = game.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN));

        // Back is sent as a full down and up pair; it ends in the page's back.action and does not
        // finish the activity.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:window.back.action()", webView(game).getLastLoadedUrl());
        assertFalse(game.isFinishing());
    }
}
