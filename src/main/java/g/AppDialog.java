/*
 * AlertDialog filled in once, at construction, from a DialogParams; later changes to the params do
 * not reach it, and a button with a null listener just dismisses the dialog.
 */
package g;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 按 DialogParams 构建的对话框，只有设置了文字的按钮才会显示
 */
public final class AppDialog extends AlertDialog {

    public AppDialog(Context context, DialogParams params) {
        super(context);
        setTitle(params.title);
        setMessage(params.message);
        if (params.positiveText != null) {
            setButton(BUTTON_POSITIVE, params.positiveText, params.positiveListener);
        }
        if (params.negativeText != null) {
            setButton(BUTTON_NEGATIVE, params.negativeText, params.negativeListener);
        }
        setCancelable(params.cancelable);
    }
}
