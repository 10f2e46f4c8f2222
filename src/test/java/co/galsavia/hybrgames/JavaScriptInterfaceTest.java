/*
 * Tests the bridge object GameActivity registers as "android" by calling it from Java the way the
 * page would. One test calls hideSplashScreen from another thread and checks that the fade starts
 * only once the main looper runs. The other checks that stored text reads back by name.
 */
package co.galsavia.hybrgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import co.galsavia.hybrgames.components.JavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a freshly started
     * activity and bridge.
     */
    private final GameActivity game = GameActivityTest.start().get();
    private final JavaScriptInterface android =
            (JavaScriptInterface) GameActivityTest.webView(game).getJavascriptInterface("android");

    @Test
    public void hideSplashScreenFadesTheSplashOutOnTheUiThread() throws InterruptedException {
        View splash = game.findViewById(R.id.splash_screen);
        Thread webViewThread = new Thread(android::hideSplashScreen);
        webViewThread.start();
        webViewThread.join();
        // Nothing has run yet, because the work was only posted to the UI thread.
        assertNull(splash.getAnimation());
        shadowOf(Looper.getMainLooper()).idle();

        Animation fade = splash.getAnimation();
        assertEquals(1000, fade.getDuration());
        assertTrue(fade.getFillAfter());
        Transformation end = new Transformation();
        // The call at time 0 fixes the start. At 2000 ms, past the 1000 ms duration, the call
        // returns false for finished and alpha has reached 0, which fillAfter then holds.
        fade.getTransformation(0, end);
        assertFalse(fade.getTransformation(2000, end));
        assertEquals(0f, end.getAlpha(), 0f);
    }

    @Test
    public void storageKeepsEachNamesText() {
        assertTrue(android.writeToStorage("save", "level 3"));
        assertTrue(android.writeToStorage("settings", "{\"sound\":false}"));
        assertEquals("level 3", android.readFromStorage("save"));
        assertEquals("{\"sound\":false}", android.readFromStorage("settings"));
        // A name never written reads back as null, not as an empty string.
        assertNull(android.readFromStorage("never written"));
    }
}
