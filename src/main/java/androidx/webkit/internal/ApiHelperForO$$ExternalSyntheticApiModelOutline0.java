/*
 * Static one-line wrappers around Android framework constructors and a field write, each taking
 * its arguments straight through; they share no state and need no call order.
 */
package androidx.webkit.internal;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final /* synthetic */ class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Stores the caller's array reference itself, so later changes to that array show through
        // the editor info.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    /**
     * The returned loader searches classPath before delegating to the given parent loader.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String classPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(classPath, classLoader);
    }

    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }
}
