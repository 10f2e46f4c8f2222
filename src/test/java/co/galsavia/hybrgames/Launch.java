/*
 * Not a check but a runner: it starts the app the way the tests do and prints the page
 * GameActivity loaded, with its base URL, so the generated HTML can be read.
 */
package co.galsavia.hybrgames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app under Robolectric: `mvn -B test -Dtest=Launch`. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // There are no assertions; if no page was loaded, page is null and the next line throws.
        ShadowWebView.LoadDataWithBaseURL page = GameActivityTest.webView(GameActivityTest.start().get()).getLastLoadDataWithBaseURL();
        System.out.println("GameActivity loaded " + page.baseUrl + "index.html:");
        System.out.println(page.data);
    }
}
