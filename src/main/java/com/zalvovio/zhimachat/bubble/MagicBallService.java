/*
 * Floats a circular button over other apps and, on a double tap, chains callbacks: a screenshot
 * from the running accessibility service, then a suggestion request, with a toast at whichever
 * step fails. On success SuggestionService itself opens the reply panel.
 */
package com.zalvovio.zhimachat.bubble;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovio.zhimachat.R;
import com.zalvovio.zhimachat.accessibility.AIAssistantAccessibilityService;

import suggestion.SuggestionService;

/**
 * 魔法球：悬浮在其他应用之上，双击后截图、生成回复建议并打开回复弹窗
 */
public final class MagicBallService extends Service {

    private static final String TAG = "MagicBallService";

    private SuggestionService suggestionService;

    @Override
    public void onCreate() {
        super.onCreate();
        suggestionService = new SuggestionService(this, getString(R.string.suggestion_service_url));
        // The reply panel reaches this same instance through the static field.
        ReplyDialogActivity.suggestionService = suggestionService;

        // 56 dp converted to pixels: at density 2.0 the ball is 112 px square.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#7E57C2"));
        TextView ball = new TextView(this);
        ball.setText("✨");
        ball.setTextSize(24f);
        ball.setTextColor(Color.WHITE);
        ball.setGravity(Gravity.CENTER);
        ball.setBackground(circle);

        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the touch listener return true, so the view keeps
                // receiving the rest of the gesture; otherwise the second tap is never seen.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onBallDoubleTapped();
                return true;
            }
        });
        ball.setOnTouchListener((view, event) -> detector.onTouchEvent(event));

        // An application overlay window needs the draw-over-other-apps permission;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TRANSLUCENT keeps the
        // area around the oval transparent.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        getSystemService(WindowManager.class).addView(ball, params);
        Log.d(TAG, "✨ Magic ball shown");
    }

    private void onBallDoubleTapped() {
        // A null instance means there is no accessibility service to capture with, so the user is
        // told to turn it on; an empty array below is the capture failure signal.
        AIAssistantAccessibilityService service = AIAssistantAccessibilityService.instance;
        if (service == null) {
            showToast("请先开启辅助功能");
            return;
        }
        service.performScreenshot(data -> {
            if (data.length == 0) {
                showToast("截图失败，请重试");
                return;
            }
            // True needs no handling here because SuggestionService has already started the panel
            // before reporting it.
            suggestionService.requestSuggestions(data, success -> {
                if (!success) {
                    showToast("生成建议失败，请重试");
                }
            });
        });
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }
}
