/*
 * Snapshots the activity's current title into a new Bundle at every save; ContextAvailableListener
 * reads it back with the same TITLE_KEY.
 */
package g;

import android.os.Bundle;

import c4.SavedStateRegistry;

/**
 * 保存 BaseActivity 自身的状态（标题）
 */
public final class SavedStateProvider implements SavedStateRegistry.SavedStateProvider {

    static final String TITLE_KEY = "title";

    private final BaseActivity activity;

    public SavedStateProvider(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putCharSequence(TITLE_KEY, activity.getTitle());
        return state;
    }
}
