/*
 * Static wrapper around AccessibilityService.takeScreenshot for the default display; the platform
 * calls the given callback on the given executor, and the call exists only from API 30.
 */
package J0;

import android.accessibilityservice.AccessibilityService;
import android.view.Display;

import java.util.concurrent.Executor;

/**
 * 调用系统截图（API 30）
 */
public final class ScreenshotCapturer {

    private ScreenshotCapturer() {
    }

    public static void takeScreenshot(AccessibilityService service, Executor executor,
                                      AccessibilityService.TakeScreenshotCallback task) {
        service.takeScreenshot(Display.DEFAULT_DISPLAY, executor, task);
    }
}
