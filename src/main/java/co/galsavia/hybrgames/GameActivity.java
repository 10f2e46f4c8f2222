/*
 * Hosts a game page from the app's assets in a WebView and passes it text read from QR codes by
 * the front camera. onCreate sets up the WebView, exposes a JavaScriptInterface to the page as
 * "android", loads games/<game>/index.html with placeholders filled in, and then starts the
 * scanner, asking for camera permission first when needed; a granted permission result re-enters
 * the same path. Lifecycle events, back presses and scanned values reach the page as javascript:
 * URLs that call functions on window. The barcodeDetected flag lets at most one scanned value
 * through per second, and writeToStorage/readFromStorage keep strings by key in a private
 * SharedPreferences file.
 */
package co.galsavia.hybrgames;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import co.galsavia.hybrgames.components.JavaScriptInterface;
import co.galsavia.hybrgames.components.QrCodeAnalyzer;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameActivity extends AppCompatActivity  implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = GameActivity.class.getName();

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * camera answer.
     */
    private static final int MY_PERMISSION_REQUEST_CAMERA = 888;

    private PreviewView surfaceView;
    private TextView barcodeResult;
    private WebView webview;

    /**
     * Single background thread that runs the QR analyzer; it is shut down in onDestroy.
     */
    ExecutorService cameraExecutor;
    /**
     * Set when a scanned value is accepted and cleared one second later, so repeated frames of the
     * same code in that window are dropped; showScanner also clears it.
     */
    private boolean barcodeDetected = false;
    private JavaScriptInterface jsInterface;
    /**
     * Folder name under games/ in the assets; stays null when the launching intent has no "game"
     * extra.
     */
    String game;

    /**
     * Assigned by each storage call rather than in onCreate.
     */
    SharedPreferences rwPrefs;
    SharedPreferences.Editor rwEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        Intent intent = getIntent();

        if (intent.hasExtra("game")) {
            this.game = intent.getStringExtra("game");
        }

        this.barcodeResult = findViewById(R.id.qr_code_result);

        this.cameraExecutor = Executors.newSingleThreadExecutor();

        this.surfaceView = findViewById(R.id.scan_surface);

        this.webview = findViewById(R.id.webview);
        // Required because every call into the page goes through executeJavascript's javascript:
        // URLs.
        this.webview.getSettings().setJavaScriptEnabled(true);

        this.webview.getSettings().setUseWideViewPort(true);
        this.webview.getSettings().setLoadWithOverviewMode(true);
        this.webview.getSettings().setDomStorageEnabled(true);
        this.webview.getSettings().setSupportMultipleWindows(true);
        this.webview.getSettings().setBuiltInZoomControls(false);
        this.webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        WebView.setWebContentsDebuggingEnabled(false);
        this.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Allow media to start without a user gesture
        this.webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Render the WebView with hardware acceleration
        this.webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The compat setter throws on WebView builds without this feature, hence the check.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(this.webview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }

        // The interface gets a back-reference to this activity so calls from the page can reach
        // it.
        this.jsInterface = new JavaScriptInterface();
        this.jsInterface.activity = this;
        this.webview.addJavascriptInterface(this.jsInterface, "android");


        loadContentWebview(this.game);


        // Without permission this only triggers the request; the camera then starts from
        // onRequestPermissionsResult.
        showScanner();
    }

    /**
     * Fades the splash view to transparent over one second; its visibility is left unchanged.
     */
    public void hideSplashScreen() {
        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
        alpha.setDuration(1000L);
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        findViewById(R.id.splash_screen).startAnimation(alpha);

    }

    @Override
    public void onPause() {
        super.onPause();
        this.executeJavascript("window.notifyAppIsInBackground()");
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume because the system bars can return while the activity is in the
        // background.
        this.setFullScreen();
        this.executeJavascript("window.notifyAppIsInForeground()");
    }

    @Override
    protected void onDestroy() {
        this.cameraExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only on gaining focus; losing it, for example to a dialog, leaves the flags alone.
        if(hasFocus) {
            this.setFullScreen();
        }
    }

    private void setFullScreen() {
        View decorView = getWindow().getDecorView();
        // Plain IMMERSIVE: a swipe brings the bars back and they stay until these flags are set
        // again, which the listener below does.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // Every visibility change, such as a swipe revealing the bars, schedules a re-hide 2.5 s
        // later on the main thread's Handler; each call replaces the listener, so only one is ever
        // registered.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setFullScreen();
                    }
                }, 2500);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never finishes the activity; the page decides what
        // back does.
        this.executeJavascript("window.back.action()");
    }

    private void requestCameraPermission() {
        Log.i(TAG, "CAMERA permission has NOT been granted. Requesting permission.");

        // Only logs; no rationale is shown and the request follows either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.CAMERA)) {
            Log.i(TAG,
                    "Displaying camera permission rationale to provide additional context.");
        }
        // Camera permission has not been granted yet, or was denied before. Request it directly.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                MY_PERMISSION_REQUEST_CAMERA);
    }

    private void startCameraSource() {
        // Check that the camera permission has been granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                    MY_PERMISSION_REQUEST_CAMERA);
            return;
        }

        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor once the provider is ready, where CameraX
        // requires binding to happen.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    // Without a front camera bindToLifecycle throws, which is printed below and
                    // leaves no preview.
                    CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(surfaceView.getSurfaceProvider());

                    // Frames arriving while the analyzer is busy are dropped, so analysis never
                    // queues behind old frames.
                    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                    imageAnalysis.setAnalyzer(cameraExecutor, new QrCodeAnalyzer(GameActivity.this));
                    try {
                        // Clears earlier bindings so a second start, such as after a permission
                        // grant, does not stack use cases.
                        cameraProvider.unbindAll();
                        // Bound to this activity's lifecycle, so the camera stops and resumes with
                        // it.
                        cameraProvider.bindToLifecycle(GameActivity.this, cameraSelector, preview, imageAnalysis);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                } catch (ExecutionException | InterruptedException e) {
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to super.
        if (requestCode == MY_PERMISSION_REQUEST_CAMERA) {
            Log.i(TAG, "Received response for Camera permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted, preview can be displayed
               showScanner();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showScanner() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            Log.i(TAG, "CAMERA permission has already been granted. Displaying camera preview.");
            // Cleared so the first code after a (re)start is accepted; the label shows its
            // placeholder text.
            this.barcodeDetected = false;
            this.barcodeResult.setText("Barcode");
            startCameraSource();
        }
    }

    private void resetBarcodeDetected() { this.barcodeDetected = false; }

    /**
     * The flag is checked on the calling thread; the label and WebView work is posted to the
     * label's view, which runs it on the main thread.
     */
    public void receiveQRCode(String value) {
        if(this.barcodeDetected) {
            return;
        }

        // Set before posting so later calls are rejected at once, before the posted work runs.
        this.barcodeDetected = true;

        this.barcodeResult.post(() -> {
            this.barcodeResult.setText(value);
            // Quote and escape the scanned text so it stays a JavaScript string literal
            this.executeJavascript("window.receiveCameraCallback(" + JSONObject.quote(value) + ")");

            // Example: a code accepted at t=0 blocks values at t=0.4 s; about one second after the
            // post runs the flag clears and the next value gets through.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                Log.v("HYBR--", "RESET");
                this.resetBarcodeDetected();
            }, 1000);
        });
    }

    /**
     * A javascript: URL runs the script in the current page without navigating; WebView calls must
     * come from the main thread, as every caller here does.
     */
    private void executeJavascript(String command) {
        this.webview.loadUrl("javascript:" + command);
    }

    /**
     * Example: manufacturer "acme", model "acme X1" gives "Acme X1"; manufacturer "acme", model
     * "Z2" gives "Acme Z2".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Upper-cases only the first character; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void loadContentWebview(String game) {
        try {
            String html = "";
            // If the "game" extra was absent, game is null and the path becomes
            // "games/null/index.html".
            InputStream is = getResources().getAssets().open("games/" + game + "/index.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            while ((line = reader.readLine()) != null) {
                html += line;
            }

            reader.close();

            // Parallel arrays: index i pairs a placeholder name with a string resource, so
            // [[GlobalStringLanguageISOCode]] becomes the language_code text; adding a global
            // means appending to both arrays.
            String[] globalStrings = {"LanguageISOCode"};
            int[] globalValues = {R.string.language_code};
            for (int i = 0; i < globalStrings.length; i++) {
                html = html.replace("[[GlobalString" + globalStrings[i] + "]]", getResources().getString(globalValues[i]));
            }
            html = html.replace("[[DeviceModel]]", getDeviceName());

            // The base URL makes relative paths in the page resolve inside games/<game>/ in the
            // assets.
            this.webview.loadDataWithBaseURL("file:///android_asset/games/" + game + "/", html, "text/html", "UTF-8", "file:///android_asset/games/" + game + "/index.html");
        } catch (Exception e) {
            // A missing asset or read error is only logged at verbose level and the WebView stays
            // empty; valueOf turns a null message into "null".
            Log.v("GameActivity", String.valueOf(e.getLocalizedMessage()));
        }
    }

    // read/write functions

    public boolean writeToStorage(String fileName, String contents) {
        boolean ok = true;

        try {
            // Every call opens the same private preferences file; fileName is a key inside it, not
            // a file.
            this.rwPrefs = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
            this.rwEditor = this.rwPrefs.edit();

            this.rwEditor.putString(fileName, contents);
            // commit writes synchronously on the calling thread; its boolean result is not
            // checked, so ok is false only when an exception is thrown.
            this.rwEditor.commit();
        } catch (Exception ex) {
            // log as error
            Log.e(TAG, "writeToStorage: Error - " + ex);
            ex.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Returns null when nothing has been stored under fileName.
     */
    public String readFromStorage(String fileName) {
        this.rwPrefs = getSharedPreferences("RW_FILE_NAME", Context.MODE_PRIVATE);
        return this.rwPrefs.getString(fileName, null);
    }
}
