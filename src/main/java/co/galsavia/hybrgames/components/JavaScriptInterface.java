/*
 * Forwards page script calls to GameActivity through the public field activity, which must be set
 * before the page calls in or every method throws NullPointerException.
 */
package co.galsavia.hybrgames.components;

import android.webkit.JavascriptInterface;

import co.galsavia.hybrgames.GameActivity;

/**
 * Registered as window.android: the page's way into the activity. WebView calls these methods on
 * a thread of its own.
 */
public class JavaScriptInterface {
    public GameActivity activity;

    @JavascriptInterface
    public void hideSplashScreen() {
        // The splash view may only be touched on the UI thread.
        this.activity.runOnUiThread(() -> this.activity.hideSplashScreen());
    }

    @JavascriptInterface
    public boolean writeToStorage(String fileName, String contents) {
        // Unlike hideSplashScreen this is not posted, so the activity's storage methods run on the
        // WebView's own thread and the boolean goes straight back to the script.
        return this.activity.writeToStorage(fileName, contents);
    }

    @JavascriptInterface
    public String readFromStorage(String fileName) {
        return this.activity.readFromStorage(fileName);
    }
}
