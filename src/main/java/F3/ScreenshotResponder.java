/*
 * Wraps a ScreenshotCallback so it receives at most maxResults results, each posted to the main
 * looper whatever thread produced it; any later result is logged and dropped.
 */
package F3;

import L3.ScreenshotCallback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 安全回调：在主线程把结果交给调用者，最多交 maxResults 次
 */
public final class ScreenshotResponder implements ScreenshotCallback {

    private final AtomicInteger remaining;
    private final ScreenshotCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScreenshotResponder(int maxResults, ScreenshotCallback callback) {
        this.remaining = new AtomicInteger(maxResults);
        this.callback = callback;
    }

    @Override
    public void onResult(byte[] data) {
        // getAndDecrement returns the old count: with maxResults 1 the first call sees 1 and
        // passes, the second sees 0 and is dropped; a starting count of zero or less drops every
        // result.
        if (remaining.getAndDecrement() <= 0) {
            Log.w("AccessibilityScreenshot", "⚠️ Result already delivered, dropped");
            return;
        }
        mainHandler.post(() -> callback.onResult(data));
    }
}
