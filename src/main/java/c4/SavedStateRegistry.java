/*
 * Carries state across activity recreation: performSave collects a Bundle from each registered
 * provider under its key into one outer Bundle, performRestore reads that outer Bundle back, and
 * each key's state can then be taken once. performRestore must run before
 * consumeRestoredStateForKey, or every lookup returns null.
 */
package c4;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 保存状态注册表：保存时向每个提供者取状态，重建时按 key 交还一次
 */
public final class SavedStateRegistry {

    /** Supplies the state that is saved under the provider's key. */
    public interface SavedStateProvider {
        Bundle saveState();
    }

    private static final String SAVED_COMPONENTS_KEY = "c4.SavedStateRegistry";

    /**
     * Insertion-ordered; registering the same key again replaces its provider.
     */
    private final Map<String, SavedStateProvider> providers = new LinkedHashMap<>();
    private Bundle restoredState;

    public void registerSavedStateProvider(String key, SavedStateProvider provider) {
        providers.put(key, provider);
    }

    /** Returns the state saved under key, once; null when there is none. */
    public Bundle consumeRestoredStateForKey(String key) {
        if (restoredState == null) {
            return null;
        }
        Bundle state = restoredState.getBundle(key);
        // Removing the key makes a second call return null and stops performSave from writing
        // consumed state back.
        restoredState.remove(key);
        return state;
    }

    public void performRestore(Bundle savedInstanceState) {
        restoredState = savedInstanceState == null ? null : savedInstanceState.getBundle(SAVED_COMPONENTS_KEY);
    }

    public void performSave(Bundle outState) {
        Bundle components = new Bundle();
        // 未被取走的旧状态原样保留
        if (restoredState != null) {
            // Example: restored keys a and b, a consumed, a provider for c: the saved Bundle holds
            // b unchanged and c fresh. A provider whose key matches a leftover entry overwrites
            // it, because providers are written after this copy.
            components.putAll(restoredState);
        }
        for (Map.Entry<String, SavedStateProvider> entry : providers.entrySet()) {
            components.putBundle(entry.getKey(), entry.getValue().saveState());
        }
        outState.putBundle(SAVED_COMPONENTS_KEY, components);
    }
}
