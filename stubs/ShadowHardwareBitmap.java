/*
 * Stand-in for the GPU, which this machine lacks: a Robolectric shadow of Bitmap.wrapHardwareBuffer
 * that returns a software bitmap of the buffer's size, so that a screenshot's hardware buffer can be
 * copied and encoded as on a device. Robolectric's robolectric.properties registers it for the tests
 * and the start.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowHardwareBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap wrapHardwareBuffer(HardwareBuffer hardwareBuffer, ColorSpace colorSpace) {
        return Bitmap.createBitmap(hardwareBuffer.getWidth(), hardwareBuffer.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
