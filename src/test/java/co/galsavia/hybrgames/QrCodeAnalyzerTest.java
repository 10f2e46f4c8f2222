/*
 * Tests the camera path: the permission request at start and QrCodeAnalyzer passing decoded text
 * to GameActivity. frame draws a ZXing-encoded code into a padded luminance array and wraps it in
 * dynamic proxies of ImageProxy and its plane, counting closes in closedFrames. The scanning test
 * shows that a code reaches both the on-screen label and the page, and that a second code inside
 * one second is dropped.
 */
package co.galsavia.hybrgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;

import co.galsavia.hybrgames.components.QrCodeAnalyzer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeAnalyzerTest {
    /**
     * Counts close() calls on frames built by frame; each test has its own instance, so the count
     * starts at zero.
     */
    private int closedFrames;

    private static TextView label(GameActivity game) {
        return game.findViewById(R.id.qr_code_result);
    }

    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void withoutPermissionTheCameraIsAskedFor() {
        GameActivity game = GameActivityTest.start().get();
        // Without a grant at start, the activity requests CAMERA and the label stays empty.
        assertTrue(Arrays.asList(shadowOf(game).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        assertEquals("", label(game).getText().toString());

        grantCamera();
        // Delivers a granted CAMERA result by calling the callback directly, after the grant is
        // also recorded on the application.
        game.onRequestPermissionsResult(888, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The label reads "Barcode" only after the grant is handled and the main looper has run.
        assertEquals("Barcode", label(game).getText().toString());
        assertFalse(game.isFinishing());
    }

    @Test
    public void afterADenialTheCameraIsAskedForAgain() {
        // Even when a rationale should be shown, starting still requests CAMERA.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(Arrays.asList(shadowOf(GameActivityTest.start().get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
    }

    @Test
    public void scannedCodesReachThePageAtMostOnceASecond() {
        grantCamera();
        GameActivity game = GameActivityTest.start().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Barcode", label(game).getText().toString());
        assertFalse(game.isFinishing());

        // Frames are fed straight to analyze on the test thread, bypassing CameraX.
        QrCodeAnalyzer analyzer = new QrCodeAnalyzer(game);
        // On a blank frame decode fails and nothing is sent, but the frame is still closed.
        analyzer.analyze(frame(null));
        analyzer.analyze(frame("say \"hi\""));
        // This frame arrives at the same clock time as the first code, so it is dropped by the
        // one-second limit.
        analyzer.analyze(frame("too soon"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("say \"hi\"", label(game).getText().toString());
        // The text is embedded as a quoted script string with its quotes backslash-escaped, so say
        // "hi" arrives as "say \"hi\"".
        assertEquals("javascript:window.receiveCameraCallback(\"say \\\"hi\\\"\")",
                GameActivityTest.webView(game).getLastLoadedUrl());

        // Advancing the main looper's clock by one second lets the next code through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        analyzer.analyze(frame("later"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("later", label(game).getText().toString());
        // All four frames were closed, the blank one and the dropped one included.
        assertEquals(4, closedFrames);
    }

    /** A YUV frame whose luminance holds the QR code of text (or nothing), rows padded past the width. */
    private ImageProxy frame(String text) {
        int size = 200;
        // 208 bytes per 200-pixel row leave 8 padding bytes, which the analyzer only skips if it
        // honours rowStride; the array is 208 × 200 = 41,600 bytes.
        int stride = 208;
        byte[] luma = new byte[stride * size];
        // All white, so the padding and a null text give a frame holding no code.
        Arrays.fill(luma, (byte) 255);
        if (text != null) {
            try {
                // Encodes text as a 200 by 200 matrix of dark and light cells.
                BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Dark cells become 0 and light ones 255, written at y*stride+x, so each
                        // row starts 208 bytes after the one before.
                        luma[y * stride + x] = code.get(x, y) ? 0 : (byte) 255;
                    }
                }
            } catch (Exception e) {
                // Encoding failures surface as test failures instead of a checked exception.
                throw new AssertionError(e);
            }
        }
        // Proxies answer by method name alone. getBuffer wraps the array again on each call,
        // getRowStride gives 208, and any other plane method returns 1.
        ImageProxy.PlaneProxy plane = (ImageProxy.PlaneProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ImageProxy.PlaneProxy.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getBuffer" -> ByteBuffer.wrap(luma);
                    case "getRowStride" -> stride;
                    default -> 1;
                });
        // getWidth and getHeight both give 200, and close bumps the counter; any other method
        // returns null.
        return (ImageProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ImageProxy.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getPlanes" -> new ImageProxy.PlaneProxy[]{plane};
                    case "getWidth", "getHeight" -> size;
                    case "close" -> closedFrames++;
                    default -> null;
                });
    }
}
