/*
 * Static, volatile slot holding the last screenshot sent for suggestions.
 */
package cache;

/**
 * 回复弹窗刷新时使用的截图数据；弹窗销毁时清空
 */
public final class ImageDataCache {

    public static volatile byte[] data;

    private ImageDataCache() {
    }
}
