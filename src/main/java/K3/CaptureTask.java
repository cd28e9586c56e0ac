/*
 * Receives the platform's screenshot result, turns the hardware buffer into PNG bytes and hands
 * them to a ScreenshotResponder; a capture failure or any exception while wrapping, copying or
 * compressing sends an empty array instead.
 */
package K3;

import A.ScreenshotHelper;

import F3.ScreenshotResponder;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * 截图回调：把截图转成 PNG 字节交给 responder，失败时交空数组
 */
public final class CaptureTask implements AccessibilityService.TakeScreenshotCallback {

    private final ScreenshotResponder responder;

    /** The helper that starts the capture is passed in too; the encoding needs only the responder. */
    public CaptureTask(ScreenshotHelper helper, ScreenshotResponder responder) {
        this.responder = responder;
    }

    @Override
    public void onSuccess(AccessibilityService.ScreenshotResult result) {
        HardwareBuffer buffer = result.getHardwareBuffer();
        try {
            // wrapHardwareBuffer builds a bitmap backed by the buffer rather than a copy of it,
            // which is why the buffer may be closed only after the software copy below exists.
            Bitmap hardwareBitmap = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
            // 硬件位图不能直接编码，先复制为软件位图
            Bitmap bitmap = hardwareBitmap.copy(Bitmap.Config.ARGB_8888, false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect on the bytes produced.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.d("AccessibilityScreenshot", "✅ Screenshot captured: " + out.size() + " bytes");
            responder.onResult(out.toByteArray());
        } catch (Exception e) {
            Log.e("AccessibilityScreenshot", "❌ Failed to encode screenshot", e);
            responder.onResult(new byte[0]);
        } finally {
            // Closing in finally releases the buffer on success and on an encoding failure alike.
            buffer.close();
        }
    }

    @Override
    public void onFailure(int errorCode) {
        Log.e("AccessibilityScreenshot", "❌ Screenshot failed with error code: " + errorCode);
        // The same empty-array failure signal the encoding path sends.
        responder.onResult(new byte[0]);
    }
}
