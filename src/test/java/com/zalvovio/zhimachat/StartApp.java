package com.zalvovio.zhimachat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: Robolectric, standing in for the device, opens the activity that the manifest
 * names for the launcher, as Android's launcher would, and prints the dialog on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("【" + shadowOf(dialog).getTitle() + "】\n" + shadowOf(dialog).getMessage() + "\n");
        for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Button button = dialog.getButton(which);
            System.out.print(button.isShown() ? "[ " + button.getText() + " ]  " : "");
        }
        System.out.println();
    }
}
