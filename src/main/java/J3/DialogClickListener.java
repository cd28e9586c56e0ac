/*
 * Handles a button press in the setup guide's dialogs by switching on the action number fixed at
 * construction: open accessibility or overlay settings, start MagicBallService and close, reopen
 * the setup dialog, or close the activity.
 */
package J3;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zalvovio.zhimachat.accessibility.AccessibilitySetupActivity;
import com.zalvovio.zhimachat.bubble.MagicBallService;

/**
 * 设置引导对话框的按钮监听，action 决定执行的操作
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    private final AccessibilitySetupActivity activity;
    private final int action;

    public DialogClickListener(AccessibilitySetupActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any number not listed below, not only 1, 4 and 6, ends up finishing the activity.
        switch (action) {
            case 0: // 前往辅助功能设置
                activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
            case 2: // 开始使用：启动魔法球后关闭页面
                activity.startService(new Intent(activity, MagicBallService.class));
                activity.finish();
                break;
            case 3: // 开始设置
                activity.showSetupDialog();
                break;
            case 5: // 前往悬浮窗权限设置
                // The package: URI points the overlay permission screen at this app's own entry.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
            default: // 1、4、6：取消
                activity.finish();
                break;
        }
    }
}
