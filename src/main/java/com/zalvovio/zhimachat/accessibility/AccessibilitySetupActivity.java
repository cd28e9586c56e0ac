/*
 * Guides the user through enabling the accessibility service and the overlay permission, using a
 * chain of non-cancelable dialogs. onCreate shows an intro dialog and stores it in both
 * setupDialog and introDialog. onResume calls showSetupDialog again while setup is unfinished and
 * the intro is no longer the current dialog, so returning from system settings re-checks the
 * state. showSetupDialog shows one of three dialogs: the accessibility guide, the overlay guide,
 * or the completion dialog, which also sets setupCompleted. Each dialog is tied to
 * DialogClickListener instances by integer codes, and the previous dialog is dismissed before a
 * new one replaces it.
 */
package com.zalvovio.zhimachat.accessibility;

import S1.DialogBuilder;

import a.AccessibilityUtils;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import g.AppDialog;
import g.BaseActivity;
import g.ContextAvailableListener;
import g.DialogParams;
import g.SavedStateProvider;

import J3.DialogClickListener;

/**
 * 无障碍服务设置引导页面
 */
public final class AccessibilitySetupActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * The dialog currently on screen. Each new dialog dismisses the old one first and then
     * overwrites this field, so at most one dialog is open at a time.
     */
    public AppDialog setupDialog;
    /**
     * Compared only by identity in onResume, to tell whether the intro dialog is still the current
     * one.
     */
    private AppDialog introDialog;
    /**
     * Once true, showSetupDialog returns at once and onResume stops re-checking.
     */
    public boolean setupCompleted;

    public AccessibilitySetupActivity() {
        // 注册 appcompat 的状态保存提供者与上下文监听
        savedStateRegistryController.savedStateRegistry
                .registerSavedStateProvider("androidx:appcompat", new SavedStateProvider(this));
        addOnContextAvailableListener(new ContextAvailableListener(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("AccessibilitySetup", "AccessibilitySetupActivity created");

        // 显示设置对话框
        if (setupDialog != null) {
            setupDialog.dismiss();
        }

        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "开启智能回复魔法球";
        params.message = "魔法球可以在其他聊天应用中为您快速生成回复建议。\n\n" +
                "需要开启以下权限：\n" +
                "• 辅助功能：识别聊天应用并截图分析\n" +
                "• 悬浮窗权限：在其他应用上显示魔法球\n\n" +
                "设置完成后，您可以在任何聊天应用中双击魔法球获取智能回复。";
        params.positiveText = "开始设置";
        // Every dialog binds its buttons to its own codes: 3/4 here, 5/6 for overlay, 0/1 for
        // accessibility, and 2 for completion.
        params.positiveListener = new DialogClickListener(this, 3);
        params.negativeText = "取消";
        params.negativeListener = new DialogClickListener(this, 4);
        // Because the dialog is not cancelable, the user must pick one of its buttons to leave it.
        params.cancelable = false;

        AppDialog dialog = builder.create();
        dialog.show();
        setupDialog = dialog;
        // With both fields pointing at the same dialog, the first onResume after onCreate does not
        // replace the intro.
        introDialog = dialog;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // 每次回到页面时重新检查状态（引导对话框仍在等待选择时除外）
        if (!setupCompleted && setupDialog != introDialog) {
            showSetupDialog();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (setupDialog != null) {
            setupDialog.dismiss();
        }
        // Cleared after dismissal, so the destroyed activity keeps no reference to a dialog.
        setupDialog = null;

        Log.d("AccessibilitySetup", "AccessibilitySetupActivity destroyed");
    }

    public final void showSetupDialog() {
        if (setupCompleted) {
            return; // 如果已设置完成，不再显示对话框
        }

        // 检查无障碍服务是否已开启
        boolean accessibilityEnabled = AccessibilityUtils.isServiceEnabled(this);

        // The system setting can be on while the service has not connected yet. In that case
        // instance is null, and the accessibility guide is shown again instead of moving on.
        if (accessibilityEnabled && AIAssistantAccessibilityService.instance != null) {
            // 检查悬浮窗权限
            boolean overlayPermission = Settings.canDrawOverlays(this);

            // Overlay is checked only after accessibility passes, so the user is led one
            // permission at a time.
            if (!overlayPermission) {
                // 需要开启悬浮窗权限
                if (setupDialog != null) {
                    setupDialog.dismiss();
                }

                DialogBuilder builder = new DialogBuilder(this);
                DialogParams params = builder.params;
                params.title = "开启悬浮窗权限";
                params.message = "即将跳转到悬浮窗权限设置页面，请执行以下步骤：\n\n" +
                        "1. 找到\"芝麻沟通\"应用\n" +
                        "2. 开启\"允许在其他应用上层显示\"权限\n" +
                        "3. 返回此页面完成设置";
                params.positiveText = "前往设置";
                params.positiveListener = new DialogClickListener(this, 5);
                params.negativeText = "取消";
                params.negativeListener = new DialogClickListener(this, 6);
                params.cancelable = false;

                AppDialog dialog = builder.create();
                dialog.show();
                setupDialog = dialog;
                return;
            }

            // 所有权限已设置完成
            setupCompleted = true;
            if (setupDialog != null) {
                setupDialog.dismiss();
            }

            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = "设置完成";
            params.message = "魔法球已经准备就绪！\n\n" +
                    "使用方法：\n" +
                    "• 在微信、QQ等聊天应用中双击魔法球\n" +
                    "• 系统将自动截图并生成回复建议\n" +
                    "• 选择合适的回复自动复制到剪贴板\n\n" +
                    "您可以在设置中随时管理魔法球功能。";
            params.positiveText = "开始使用";
            params.positiveListener = new DialogClickListener(this, 2);
            // Only a positive button is set, so the user can only confirm.
            params.cancelable = false;

            AppDialog dialog = builder.create();
            dialog.show();
            setupDialog = dialog;

        } else {
            // 显示引导设置
            if (setupDialog != null) {
                setupDialog.dismiss();
            }

            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = "开启辅助功能";
            params.message = "即将跳转到辅助功能设置页面，请执行以下步骤：\n\n" +
                    "1. 找到\"芝麻沟通\"\n" +
                    "2. 开启服务开关\n" +
                    "3. 在弹出的对话框中点击\"允许\"\n" +
                    "4. 返回此页面继续设置\n\n" +
                    "说明：辅助功能用于识别聊天应用和截图分析，所有数据仅在本地处理，不会上传。";
            params.positiveText = "前往设置";
            params.positiveListener = new DialogClickListener(this, 0);
            params.negativeText = "取消";
            params.negativeListener = new DialogClickListener(this, 1);
            params.cancelable = false;

            AppDialog dialog = builder.create();
            dialog.show();
            setupDialog = dialog;
        }
    }
}
