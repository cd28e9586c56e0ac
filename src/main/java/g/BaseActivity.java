/*
 * Activity base owning a SavedStateRegistry and a listener list: onCreate restores the registry
 * from the saved Bundle, then runs every listener, which may consume restored state, and only then
 * calls super; onSaveInstanceState writes the registry's Bundle into the outgoing state.
 */
package g;

import android.app.Activity;
import android.os.Bundle;

import c4.SavedStateRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础 Activity：保存状态注册表与上下文可用监听
 */
public class BaseActivity extends Activity {

    /** Holds the registry that the activity saves to and restores from. */
    public static final class SavedStateRegistryController {
        public final SavedStateRegistry savedStateRegistry = new SavedStateRegistry();
    }

    public final SavedStateRegistryController savedStateRegistryController = new SavedStateRegistryController();

    private final List<ContextAvailableListener> contextAvailableListeners = new ArrayList<>();

    public final void addOnContextAvailableListener(ContextAvailableListener listener) {
        // Listeners run only inside onCreate, so one added afterwards is not called for this
        // instance.
        contextAvailableListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 先恢复状态，再通知监听者，最后交给系统
        savedStateRegistryController.savedStateRegistry.performRestore(savedInstanceState);
        for (ContextAvailableListener listener : contextAvailableListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super runs first, then the registry adds its own entry to the Bundle the platform has
        // filled.
        super.onSaveInstanceState(outState);
        savedStateRegistryController.savedStateRegistry.performSave(outState);
    }
}
