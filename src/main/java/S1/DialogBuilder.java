/*
 * Collects settings in a mutable DialogParams and turns them into an AppDialog; each create call
 * reads the params as they are at that moment.
 */
package S1;

import android.content.Context;

import g.AppDialog;
import g.DialogParams;

/**
 * 对话框构建器
 */
public final class DialogBuilder {

    private final Context context;
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AppDialog create() {
        return new AppDialog(context, params);
    }
}
