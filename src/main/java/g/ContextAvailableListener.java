/*
 * Called from BaseActivity.onCreate, it takes the state saved under the androidx:appcompat key and
 * reapplies its title; with nothing saved there the title is left as it is.
 */
package g;

import android.content.Context;
import android.os.Bundle;

/**
 * 上下文可用时恢复 SavedStateProvider 保存的状态（标题）
 */
public final class ContextAvailableListener {

    private final BaseActivity activity;

    public ContextAvailableListener(BaseActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable(Context context) {
        Bundle state = activity.savedStateRegistryController.savedStateRegistry
                .consumeRestoredStateForKey("androidx:appcompat");
        if (state != null) {
            activity.setTitle(state.getCharSequence(SavedStateProvider.TITLE_KEY));
        }
    }
}
