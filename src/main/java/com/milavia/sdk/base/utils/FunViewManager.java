package com.milavia.sdk.base.utils;

import android.view.ViewGroup;

import com.lorlabex.tools.KGTools;
import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.widget.interfaces.IFunView;

import java.util.ArrayList;
import java.util.List;

/**
 * The base library's views on screen: each registers itself while attached to a window. Views are
 * shown over the game's activity and closed by id. Called on the UI thread.
 */
public final class FunViewManager {

    private static final List<IFunView> VIEWS = new ArrayList<>();

    private FunViewManager() {
    }

    public static void add(IFunView view) {
        if (!VIEWS.contains(view)) {
            VIEWS.add(view);
        }
    }

    public static void remove(IFunView view) {
        VIEWS.remove(view);
    }

    /** Adds the view full screen over the content of the game's activity. */
    public static void showView(IFunView view) {
        ViewGroup content = KGTools.getActivityContentView(FunSdk.getActivity());
        if (view == null || content == null) {
            FunLog.w("[FunViewManager|showView] no view or no activity");
            return;
        }
        content.addView(view.viewImpl(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Closes every view on screen whose group id or view id is this id and that lets itself be cleaned. */
    public static void closeAllView(String id) {
        for (IFunView view : new ArrayList<>(VIEWS)) {
            if ((id.equals(view.getGroupId()) || id.equals(view.getViewId())) && view.canByCleanAllViews()) {
                view.closeCurrentView();
            }
        }
    }
}
