/*
 * Holds the accessibility service as a Context plus a single-thread executor, so screenshot work
 * handed to that executor runs one task at a time on one background thread.
 */
package A;

import android.content.Context;

import com.zalvovio.zhimachat.accessibility.AIAssistantAccessibilityService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 截图工具：持有服务与截图所用的线程
 */
public final class ScreenshotHelper {

    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ScreenshotHelper(AIAssistantAccessibilityService service) {
        this.context = service;
    }
}
