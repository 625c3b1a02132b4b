package com.milavia.sdk.base.widget.interfaces;

import android.view.View;

import com.milavia.sdk.base.utils.FunSizeAdapter;

/** A view of the base library (FunView, FunViewGroup): ids, size adapter, show and close. */
public interface IFunView {

    void hideGone();

    void hideInvisible();

    void show();

    void setSizeAdapter(FunSizeAdapter sizeAdapter);

    void setAxureSize(int axureWidth, int axureHeight);

    FunSizeAdapter getSizeAdapter();

    float realScale();

    int realSize(float size);

    float realSizeF(float size);

    int scWidth();

    int scHeight();

    String getViewId();

    String getGroupId();

    IFunView setGroupAndViewId(String groupId, String viewId);

    View viewImpl();

    /** Removes the view from its parent on a later UI pass, then tells the close listener. */
    void closeCurrentView();

    IFunView setCancelable(boolean flag);

    boolean isCancelable();

    IFunView setOnCloseListener(OnFunViewCloseListener listener);

    boolean isAttached();

    boolean isDetached();

    /** Whether closeAllView may close it. */
    boolean canByCleanAllViews();

    interface OnFunViewCloseListener {
        void onClosed(View view);
    }
}
