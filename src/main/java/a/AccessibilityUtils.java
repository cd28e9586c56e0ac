/*
 * Decides whether this app's accessibility service is switched on purely from the system's
 * enabled-services setting.
 */
package a;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.zalvovio.zhimachat.accessibility.AIAssistantAccessibilityService;

/**
 * 辅助功能工具
 */
public final class AccessibilityUtils {

    private AccessibilityUtils() {
    }

    /** True when the system's list of enabled accessibility services names this app's service. */
    public static boolean isServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            // The setting is null when it has never been written, so no service can be listed.
            return false;
        }
        ComponentName service = new ComponentName(context, AIAssistantAccessibilityService.class);
        // 列表以冒号分隔，条目可能是 "包名/.类名" 的缩写形式
        for (String entry : enabled.split(":")) {
            // unflattenFromString expands a short entry such as pkg/.Cls to the full class name
            // and returns null for an entry without a slash, which never equals; package and class
            // must both match, so the same class under another package is rejected.
            if (service.equals(ComponentName.unflattenFromString(entry))) {
                return true;
            }
        }
        return false;
    }
}
