/*
 * Mutable settings read by AppDialog; a null button text means that button is not added, and
 * cancelable defaults to true.
 */
package g;

import android.content.DialogInterface;

/**
 * 对话框参数
 */
public final class DialogParams {
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener negativeListener;
    public boolean cancelable = true;
}
