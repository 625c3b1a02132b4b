/*
 * Base custom View implementing IFunView. Show and hide calls become setVisibility calls, and
 * every size query is forwarded to a FunSizeAdapter that must be supplied first. It also keeps a
 * group/view id pair and a close listener, used to identify the view and tear it down. Attaching
 * to a window registers the view with FunViewManager, runs onAttached and marks it attached;
 * detaching reverses each step. closeCurrentView removes the view from its parent on a later
 * message-loop turn and then notifies the listener. Setters return the self type T so calls can be
 * chained on subclasses.
 */
package com.milavia.sdk.base.widget.fun_view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.interfaces.IFunView;

/**
 * 基础View
 *
 * @Package: com.milavia.sdk.base.widget.fun_view
 */
public class FunView<T extends FunView<T>> extends View implements IFunView {

    /**
     * Every constructor ends in init, so the flags and the click listener are set however the view
     * is built or inflated.
     */
    public FunView(Context context) {
        super(context);
        init();
    }

    public FunView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FunView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //base size adapter
    private FunSizeAdapter mSizeAdapter;
    // views id
    private String mViewId, mGroupId;
    private IFunView.OnFunViewCloseListener mCloseListener;

    /**
     * init sets mIsAttached and mIsDetached to opposite values, and so does each window callback;
     * mIsDetached starts true because a new view has no window.
     */
    private boolean mIsAttached, mIsDetached, mIsCancelable;

    private void init() {
        mIsAttached = false;
        mIsDetached = true;
        mIsCancelable = false;
        // Setting any click listener makes the view clickable, so taps on it are consumed and only
        // logged instead of falling through to views behind it.
        setOnClickListener(v -> FunLog.d("[FPView] ignore this click, [{0} # {1}]", mGroupId, mViewId));
    }

    /**
     * 隐藏, 不占用空间
     */
    @Override
    public void hideGone() {
        setVisibility(GONE);
    }

    /**
     * 隐藏, 占用空间
     */
    @Override
    public void hideInvisible() {
        setVisibility(INVISIBLE);
    }

    /**
     * 显示
     */
    @Override
    public void show() {
        setVisibility(VISIBLE);
    }


    @Override
    public void setSizeAdapter(FunSizeAdapter sizeAdapter) {
        this.mSizeAdapter = sizeAdapter;
    }

    @Override
    public void setAxureSize(int axureWidth, int axureHeight) {
        // Replaces any adapter set earlier with one obtained for the given design width and
        // height.
        this.mSizeAdapter = FunSizeAdapter.obtain(axureWidth, axureHeight);
    }

    @Override
    public FunSizeAdapter getSizeAdapter() {
        return mSizeAdapter;
    }

    @Override
    public float realScale() {
        // This and the other size helpers down to scHeight dereference mSizeAdapter directly, so
        // setSizeAdapter or setAxureSize must be called first or a NullPointerException results.
        return mSizeAdapter.realScale();
    }

    @Override
    public int realSize(float size) {
        return mSizeAdapter.realSize(size);
    }

    @Override
    public float realSizeF(float size) {
        return mSizeAdapter.realSizeF(size);
    }

    @Override
    public int scWidth() {
        return mSizeAdapter.scWidth();
    }

    @Override
    public int scHeight() {
        return mSizeAdapter.scHeight();
    }

    @Override
    public String getViewId() {
        // Lazily falls back to the runtime class name and caches it, e.g. a subclass
        // com.example.MyPanel with no id set reports "com.example.MyPanel"; passing a null viewId
        // to setGroupAndViewId makes the next call fall back again.
        return null != mViewId ? mViewId : (mViewId = getClass().getName());
    }

    @Override
    public String getGroupId() {
        return mGroupId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T setGroupAndViewId(String groupId, String viewId) {
        mGroupId = groupId;
        mViewId = viewId;
        // The unchecked cast holds only when a subclass names itself as T, e.g. class A extends
        // FunView<A>.
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T viewImpl() {
        return (T) this;
    }

    @Override
    public void closeCurrentView() {
        // Deferred with post so the parent is not changed during the current event or layout pass;
        // the listener is notified even when there was no ViewGroup parent to remove from.
        post(() -> {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(viewImpl());
            }
            if (null != mCloseListener) mCloseListener.onClosed(viewImpl());
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public T setCancelable(boolean flag) {
        mIsCancelable = flag;
        return (T) this;
    }

    @Override
    public boolean isCancelable() {
        return mIsCancelable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T setOnCloseListener(IFunView.OnFunViewCloseListener listener) {
        mCloseListener = listener;
        return (T) this;
    }

    @Override
    public boolean isAttached() {
        return mIsAttached;
    }

    @Override
    public boolean isDetached() {
        return mIsDetached;
    }

    protected void onPause() {
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // The pause hook runs after the framework has saved this view's state.
        onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FunViewManager.add(this);
        // onAttached runs before the flags change, so isAttached() still returns false inside it.
        onAttached();
        mIsAttached = true;
        mIsDetached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FunViewManager.remove(this);
        // Likewise, onDetached runs while isDetached() still returns false.
        onDetached();
        mIsAttached = false;
        mIsDetached = true;
    }

    /**
     * 是否可以通过调用clear all view方法移除掉
     *
     * @return true:表示可以, false: 表示不可以
     */
    @Override
    public boolean canByCleanAllViews() {
        // Returning true lets a clear-all pass remove this view; a subclass overrides this to
        // return false to stay on screen.
        return true;
    }

}
