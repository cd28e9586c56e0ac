/*
 * Single-method callback that receives the bytes of one screenshot.
 */
package L3;

/**
 * 截图结果回调；空数组表示截图失败
 */
public interface ScreenshotCallback {
    void onResult(byte[] data);
}
