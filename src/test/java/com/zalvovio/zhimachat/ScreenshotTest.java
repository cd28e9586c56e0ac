/*
 * Checks performScreenshot from outside: a connected service yields bytes that decode as an image,
 * while a service not yet connected, a platform capture error or a destroyed service each yields
 * an empty array.
 */
package com.zalvovio.zhimachat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;

import com.zalvovio.zhimachat.accessibility.AIAssistantAccessibilityService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    /** Takes a screenshot and runs the main looper until the callback has its result. */
    static byte[] screenshot(AIAssistantAccessibilityService service) throws InterruptedException {
        List<byte[]> results = new ArrayList<>();
        // results::add records each delivery; only the first is returned.
        service.performScreenshot(results::add);
        // waitFor idles the main looper, so a result posted there is delivered.
        ReplyPanelTest.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void connectedServiceGivesPngOfTheScreen() throws Exception {
        AIAssistantAccessibilityService service = Robolectric.setupService(AIAssistantAccessibilityService.class);
        service.onServiceConnected();

        // Decoding with ImageIO confirms the bytes form a real image; Robolectric's capture is
        // 1×1.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(screenshot(service)));

        assertEquals(1, image.getWidth());
        assertEquals(1, image.getHeight());
    }

    @Test
    public void failuresGiveAnEmptyArray() throws Exception {
        ServiceController<AIAssistantAccessibilityService> controller =
                Robolectric.buildService(AIAssistantAccessibilityService.class).create();
        AIAssistantAccessibilityService service = controller.get();
        // create alone, without onServiceConnected, leaves the service unconnected.
        assertArrayEquals(new byte[0], screenshot(service)); // not connected yet

        service.onServiceConnected();
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        assertArrayEquals(new byte[0], screenshot(service));

        shadowOf(service).unsetTakeScreenshotErrorCode();
        // Destroying a connected service also makes a capture end in an empty array.
        controller.destroy();
        assertArrayEquals(new byte[0], screenshot(service));
    }
}
