/*
 * Runs an accessibility service that ignores all events and exists only to take screenshots on
 * request. When connected it publishes itself through the static instance field and creates a
 * ScreenshotHelper; onDestroy clears both, so callers must expect null. performScreenshot hands
 * the helper's context and executor, plus a CaptureTask holding the helper and a wrapped callback,
 * to ScreenshotCapturer.takeScreenshot. A missing helper or a thrown exception is reported as an
 * empty byte array through the callback.
 */
package com.zalvovio.zhimachat.accessibility;

import A.ScreenshotHelper;

import F3.ScreenshotResponder;

import J0.ScreenshotCapturer;

import K3.CaptureTask;

import L3.ScreenshotCallback;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * 辅助功能服务，提供截图能力
 */
public final class AIAssistantAccessibilityService extends AccessibilityService {

    /**
     * Set in onServiceConnected and cleared in onDestroy; volatile so other threads see the
     * current value. The setup activity checks it to confirm the service is actually connected,
     * not just enabled.
     */
    public static volatile AIAssistantAccessibilityService instance;

    public ScreenshotHelper screenshotHelper;


    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // 不处理事件，只用于截图
    }

    @Override
    public final void onInterrupt() {
        Log.w("AIAssistAccessibility", "⚠️ Service interrupted");
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        instance = this;

        Log.d("AIAssistAccessibility", "✅ AIAssistantAccessibilityService connected");

        // 初始化截图工具
        screenshotHelper = new ScreenshotHelper(this);

        Log.d("AIAssistAccessibility", "📱 Screenshot service ready");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d("AIAssistAccessibility", "🔴 Service destroyed");
        screenshotHelper = null;
        instance = null;
    }

    /**
     * 执行截图，结果通过回调返回；失败时返回空数组
     */
    public final void performScreenshot(ScreenshotCallback callback) {
        Log.d("AIAssistAccessibility", "🎯 performScreenshot() called");

        // Read the field once into a local, so a concurrent onDestroy nulling it cannot cause a
        // failure between the null check and the use.
        ScreenshotHelper helper = screenshotHelper;
        if (helper == null) {
            Log.e("AIAssistAccessibility", "❌ ScreenshotHelper not initialized");
            callback.onResult(new byte[0]);
            return;
        }

        // 包装回调
        ScreenshotResponder safeCallback = new ScreenshotResponder(1, callback);

        Log.d("AccessibilityScreenshot", "📸 Starting screenshot capture...");

        try {
            // The cast holds because the helper is always built with this service as its context
            // in onServiceConnected.
            ScreenshotCapturer.takeScreenshot(
                    (AIAssistantAccessibilityService) helper.context,
                    helper.executor,
                    new CaptureTask(helper, safeCallback)
            );
        } catch (Exception e) {
            Log.e("AccessibilityScreenshot", "❌ Exception during screenshot", e);
            // The failure goes through the wrapper rather than the raw callback, so it is reported
            // the same way as a normal result.
            safeCallback.onResult(new byte[0]);
        }
    }
}
