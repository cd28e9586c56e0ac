/*
 * Tests ReplyDialogActivity by opening it with a chosen suggestions list and clicking its text
 * views, then checking the clipboard, whether it finishes and what it starts. Its static helpers
 * for polling, finding views and starting the reply server are reused by MagicBallTest and
 * ScreenshotTest.
 */
package com.zalvovio.zhimachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cache.ImageDataCache;

import com.sun.net.httpserver.HttpServer;
import com.zalvovio.zhimachat.accessibility.AccessibilitySetupActivity;
import com.zalvovio.zhimachat.bubble.MagicBallService;
import com.zalvovio.zhimachat.bubble.ReplyDialogActivity;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AiReplyServer;

@RunWith(RobolectricTestRunner.class)
public class ReplyPanelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; each round idles the main looper so callbacks
        // posted from background threads run, and the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static TextView find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view showing the text, or null when none does.
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /** Starts the AI stand-in where the app's setting points. */
    static HttpServer startStandIn(Application app) throws Exception {
        // The port comes from the same URL resource MagicBallService gives SuggestionService, so
        // requests reach this server.
        return AiReplyServer.start(URI.create(app.getString(R.string.suggestion_service_url)).getPort());
    }

    static ReplyDialogActivity open(String... suggestions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyDialogActivity.class)
                .putStringArrayListExtra("suggestions", new ArrayList<>(Arrays.asList(suggestions)));
        // setup runs create, start and resume, so the list is displayed when this returns.
        return Robolectric.buildActivity(ReplyDialogActivity.class, intent).setup().get();
    }

    @Test
    public void panelCopiesTheTappedReplyOrOpensTheApp() {
        ReplyDialogActivity panel = open("好的，马上到", "🔄 再来", "⚙️ 设置", "没问题");
        assertNotNull(find(panel, "好的，马上到"));
        // Both entries are in the list, yet the test expects neither to be displayed.
        assertNull(find(panel, "🔄 再来"));
        assertNull(find(panel, "⚙️ 设置"));

        find(panel, "没问题").performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Tapping an ordinary reply copies its text as the first clip item and closes the panel.
        assertEquals("没问题", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(panel.isFinishing());

        panel = open("好的", "没问题");
        // This entry is not in the list; the test expects the panel to add it and open
        // AccessibilitySetupActivity from it.
        find(panel, "⚙️ 打开App调整").performClick();
        assertEquals(AccessibilitySetupActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void errorItemAndEmptyListCloseWithoutCopying() {
        ReplyDialogActivity panel = open("❌ 截图失败", "好的");
        find(panel, "❌ 截图失败").performClick();
        // Idles the main looper so work posted by the click has run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.isFinishing());
        assertNull(app.getSystemService(ClipboardManager.class).getPrimaryClip());

        // With an empty list the panel finishes as soon as it is set up.
        assertTrue(open().isFinishing());
    }

    @Test
    public void refreshFailsWithoutTheStandInThenRetriesToItsReplies() throws Exception {
        // A 3×2 white PNG is cached as the screenshot a refresh sends, so the replies checked at
        // the end can be traced to this image.
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        ImageDataCache.data = png.toByteArray();
        Robolectric.setupService(MagicBallService.class); // sets the panel's suggestionService
        ReplyDialogActivity first = open("好的", "没问题");
        find(first, "🔄 换一换").performClick(); // the stand-in is not running yet
        // With no server listening the refresh fails and the panel shows a failure entry instead
        // of replies.
        waitFor(() -> find(first, "❌ 生成建议失败，请重试") != null);

        HttpServer standIn = startStandIn(app);
        try {
            // Clicking the failure entry retries; success starts a new ReplyDialogActivity rather
            // than updating this one.
            find(first, "❌ 生成建议失败，请重试").performClick(); // retry
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            standIn.stop(0);
        }

        Intent next = shadowOf(app).getNextStartedActivity();
        ReplyDialogActivity panel = Robolectric.buildActivity(ReplyDialogActivity.class, next).setup().get();
        // The expected replies follow from the cached image: size 3×2 and average colour #FFFFFF.
        assertNotNull(find(panel, "收到一张 3×2 的截图"));
        assertNotNull(find(panel, "画面的平均颜色是 #FFFFFF"));
    }
}
