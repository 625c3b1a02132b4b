/*
 * Keeps a registry of the SDK's open windows in one list, newest last. add skips a window already
 * listed, and every read or change of the list holds the list's own lock. find copies the matches
 * into a new list under that lock, so callers use the copy afterwards. The lookups take the last
 * match as the newest. Closing and group visibility both work from the registry, so only windows
 * that were added are reached.
 */
package com.lorlabex.tools;

import android.view.View;

import com.lorlabex.tools.widget.KGViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's open windows, newest last. A window is found by its class (subclasses included, or
 * a window whose identifier is that class's name) or by its identifier. Safe to read from any
 * thread.
 */
public final class KGWindowManager {

    private static final List<KGViewGroup> WINDOWS = new ArrayList<>();

    private KGWindowManager() {
    }

    public static void add(KGViewGroup window) {
        synchronized (WINDOWS) {
            if (!WINDOWS.contains(window)) {
                WINDOWS.add(window);
            }
        }
    }

    public static void remove(KGViewGroup window) {
        synchronized (WINDOWS) {
            WINDOWS.remove(window);
        }
    }

    private static List<KGViewGroup> find(Class<?> type, String identifier) {
        List<KGViewGroup> found = new ArrayList<>();
        synchronized (WINDOWS) {
            for (KGViewGroup window : WINDOWS) {
                // A window matches when it is an instance of the type, or when its identifier
                // equals the given one. With a null type only the identifier counts, and a null
                // identifier never matches through equals. For example, a lookup by a class Foo
                // matches any Foo or subclass of Foo, and also a window whose identifier is Foo's
                // full class name.
                if ((type != null && type.isInstance(window)) || window.getWindowIdentifier().equals(identifier)) {
                    found.add(window);
                }
            }
        }
        return found;
    }

    /** The newest open window of this class, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getNativeWindow(Class<T> type) {
        List<KGViewGroup> found = find(type, type.getName());
        // The last match in the copy is the most recently added window that matches.
        return found.isEmpty() ? null : (T) found.get(found.size() - 1);
    }

    public static KGViewGroup getNativeWindow(String identifier) {
        List<KGViewGroup> found = find(null, identifier);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static int getNativeWindowCount() {
        synchronized (WINDOWS) {
            return WINDOWS.size();
        }
    }

    public static void closeWindow(Class<?> type) {
        // The loop runs over the copy from find and does not hold the lock. The registry may
        // change while windows close without affecting the loop.
        for (KGViewGroup window : find(type, type.getName())) {
            window.closeCurrentWindow();
        }
    }

    public static void closeWindow(String identifier) {
        for (KGViewGroup window : find(null, identifier)) {
            window.closeCurrentWindow();
        }
    }

    public static void showWindowByGroup(String group) {
        setGroupVisibility(group, View.VISIBLE);
    }

    public static void hideWindowByGroup(String group) {
        setGroupVisibility(group, View.GONE);
    }

    /**
     * VISIBLE shows every window of the group, and GONE hides them and frees their layout space.
     * The lock is held across all the setVisibility calls.
     */
    private static void setGroupVisibility(String group, int visibility) {
        synchronized (WINDOWS) {
            for (KGViewGroup window : WINDOWS) {
                if (window.getWindowGroup().equals(group)) {
                    window.setVisibility(visibility);
                }
            }
        }
    }
}
