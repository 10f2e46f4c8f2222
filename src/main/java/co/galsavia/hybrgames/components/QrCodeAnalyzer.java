/*
 * Decodes QR codes from camera frames. Each frame's luminance plane is copied into an array,
 * wrapped as a ZXing luminance source, binarized and handed to one reused QRCodeReader. Decoded
 * text goes to GameActivity.receiveQRCode. Frames without a code are dropped without a trace, and
 * every frame is closed whatever the outcome.
 */
package co.galsavia.hybrgames.components;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import co.galsavia.hybrgames.GameActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;

/**
 * Looks for a QR code in each camera frame and hands its text to the activity.
 */
public class QrCodeAnalyzer implements ImageAnalysis.Analyzer {
    private final GameActivity activity;
    private final QRCodeReader reader = new QRCodeReader();

    public QrCodeAnalyzer(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        try {
            // Plane 0 of a YUV_420_888 frame is its luminance, rowStride bytes a row.
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // get advances the buffer's position, so remaining() is read first to size the array
            // to the whole plane.
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // rowStride is passed as the data width so the padding at each row's end is skipped,
            // and the crop from 0,0 keeps only width by height visible pixels: with width 200 and
            // stride 208, bytes 0 to 199 of each 208-byte row are read.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, plane.getRowStride(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            // receiveQRCode runs on whatever thread calls analyze, and only when decode succeeds.
            this.activity.receiveQRCode(this.reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            // An unclosed frame stops the stream.
            image.close();
        }
    }
}
