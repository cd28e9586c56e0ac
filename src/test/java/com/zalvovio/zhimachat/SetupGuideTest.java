/*
 * Walks AccessibilitySetupActivity through its dialogs, intro, accessibility, overlay permission
 * and finish, checking titles, each button's action, the enabled-service check and title restore
 * across recreation. completeSetup is reused by MagicBallTest to reach the point where the ball
 * has been started.
 */
package com.zalvovio.zhimachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import a.AccessibilityUtils;

import com.zalvovio.zhimachat.accessibility.AIAssistantAccessibilityService;
import com.zalvovio.zhimachat.accessibility.AccessibilitySetupActivity;
import com.zalvovio.zhimachat.bubble.MagicBallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SetupGuideTest {

    /**
     * Short flattened component name, the form the enabled-services setting stores.
     */
    static final String SERVICE = "com.zalvovio.zhimachat/.accessibility.AIAssistantAccessibilityService";

    private final Application app = RuntimeEnvironment.getApplication();

    static String dialogTitle() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the button's handler posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the service on in the setting and connects it, as the system would. */
    static void enableAccessibility(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, SERVICE);
        // The setting makes AccessibilityUtils.isServiceEnabled true; connecting the service lets
        // captures succeed.
        Robolectric.setupService(AIAssistantAccessibilityService.class).onServiceConnected();
    }

    /** Runs setup from the launcher through the intro to the finish dialog and taps "开始使用". */
    static AccessibilitySetupActivity completeSetup(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<AccessibilitySetupActivity> controller =
                Robolectric.buildActivity(AccessibilitySetupActivity.class, launch).setup();
        assertEquals("开启智能回复魔法球", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("开启辅助功能", dialogTitle());
        enableAccessibility(app);
        // Pause and resume make the activity check the settings again; the test expects it to move
        // on to the overlay step.
        controller.pause().resume();
        assertEquals("开启悬浮窗权限", dialogTitle());
        // Grants the overlay permission in Robolectric's settings, so the next resume reaches the
        // finish dialog.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals("设置完成", dialogTitle());
        // The finish dialog's positive button starts MagicBallService and finishes the activity,
        // as the first test asserts.
        click(AlertDialog.BUTTON_POSITIVE);
        return controller.get();
    }

    @Test
    public void setupLeadsToTheFinishDialogAndStartsTheBall() {
        AccessibilitySetupActivity activity = completeSetup(app);

        assertEquals(MagicBallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachStepButtonDoesItsAction() {
        // Only create is run, and the first dialog is already expected.
        AccessibilitySetupActivity activity = Robolectric.buildActivity(AccessibilitySetupActivity.class).create().get();
        assertEquals("开启智能回复魔法球", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("开启辅助功能", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        enableAccessibility(app);
        // With accessibility now on, reopening the setup dialog is expected to go straight to the
        // overlay step.
        activity.showSetupDialog();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.zalvovio.zhimachat", overlay.getDataString());
        // Opening overlay settings leaves the activity running; the negative button then closes
        // it.
        assertFalse(activity.isFinishing());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceIsEnabledOnlyWhenTheSettingNamesIt() {
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        assertFalse(AccessibilityUtils.isServiceEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), key, "com.other/.Reader:com.other/.AIAssistantAccessibilityService");
        // The same class name under another package must not count as enabled.
        assertFalse(AccessibilityUtils.isServiceEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), key, "com.other/.Reader:" + SERVICE);
        // The right entry matches even when it is not first in the colon-separated list.
        assertTrue(AccessibilityUtils.isServiceEnabled(app));
    }

    @Test
    public void titleSurvivesRecreation() {
        ActivityController<AccessibilitySetupActivity> controller =
                Robolectric.buildActivity(AccessibilitySetupActivity.class).setup();
        controller.get().setTitle("魔法球设置");
        // recreate saves and restores instance state, so the title set before it must come back.
        controller.recreate();
        assertEquals("魔法球设置", controller.get().getTitle().toString());
    }
}
