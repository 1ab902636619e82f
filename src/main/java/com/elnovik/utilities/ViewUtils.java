package com.elnovik.utilities;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers for walking view trees.
 */
public class ViewUtils {

    /**
     * Runs the action on each direct child of the view; a view that is not a group has none.
     */
    public static void foreachChild(View view, Action<View> action) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                action.act(group.getChildAt(i));
            }
        }
    }

    /**
     * The view itself or its first descendant, depth first, of the given type; null when there is
     * none or the view is null.
     */
    public static <T> T firstChildOfType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstChildOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
