package compat

import android.view.Window

/**
 * 窗口背景模糊（Android 12+）
 */
object WindowBlur {

    private const val BLUR_RADIUS_PX = 40

    /** Blurs what lies behind the window's background; needs API 31. */
    fun applyBlur(window: Window) {
        window.setBackgroundBlurRadius(BLUR_RADIUS_PX)
    }
}
