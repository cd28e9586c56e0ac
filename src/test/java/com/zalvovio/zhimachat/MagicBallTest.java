/*
 * Drives MagicBallService through real touch events on its overlay view: one test completes setup,
 * starts the ball from the intent setup fired and expects a double tap to open ReplyDialogActivity
 * with the server's replies; the other checks the toast for each failing step in turn.
 */
package com.zalvovio.zhimachat;

import static com.zalvovio.zhimachat.ReplyPanelTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;
import com.zalvovio.zhimachat.accessibility.AIAssistantAccessibilityService;
import com.zalvovio.zhimachat.bubble.MagicBallService;
import com.zalvovio.zhimachat.bubble.ReplyDialogActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MagicBallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private View ball() {
        // Each created MagicBallService adds one view, so the last view is the most recently
        // created ball.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        return views.get(views.size() - 1);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart fall within the platform's double-tap timeout, and each
        // up comes 10 ms after its down so each counts as a tap.
        for (long down : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void doubleTapAfterSetupOpensThePanelWithTheStandInsReplies() throws Exception {
        SetupGuideTest.completeSetup(app);
        // Building from the intent completeSetup started also checks that setup is what launches
        // the ball.
        Robolectric.buildService(MagicBallService.class, shadowOf(app).getNextStartedService()).create();
        HttpServer standIn = ReplyPanelTest.startStandIn(app);
        try {
            doubleTap(ball());
            // The request runs on a background thread, so the test polls for the panel start; the
            // server is stopped in finally to free its port.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            standIn.stop(0);
        }

        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(ReplyDialogActivity.class.getName(), panel.getComponent().getClassName());
        // These are the replies expected for a 1×1 screenshot, the size Robolectric's capture
        // produces.
        assertEquals(List.of("收到一张 1×1 的截图", "画面的平均颜色是 #000000", "画面有点暗，早点休息哦"),
                panel.getStringArrayListExtra("suggestions"));
    }

    @Test
    public void eachFailureShowsItsToast() throws Exception {
        AIAssistantAccessibilityService.instance = null;
        Robolectric.setupService(MagicBallService.class);
        doubleTap(ball());
        // No polling needed: the null-instance check shows its toast synchronously during the tap.
        assertEquals("请先开启辅助功能", ShadowToast.getTextOfLatestToast());

        AIAssistantAccessibilityService service = Robolectric.setupService(AIAssistantAccessibilityService.class);
        service.onServiceConnected();
        shadowOf(service).setTakeScreenshotErrorCode(AIAssistantAccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        doubleTap(ball());
        // The capture failure arrives through a callback, so the test polls until its toast
        // appears.
        waitFor(() -> "截图失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(service).unsetTakeScreenshotErrorCode(); // the stand-in is not running
        doubleTap(ball());
        waitFor(() -> "生成建议失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
    }
}
