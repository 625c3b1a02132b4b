/*
 * RelativeLayout-based base group implementing IFunView, which records at construction whether the
 * screen is in a non-portrait orientation. Show and hide calls become setVisibility calls, and
 * every size query is forwarded to a FunSizeAdapter that must be assigned first. It also keeps
 * group/view ids and a close listener. Attaching to a window registers the group with
 * FunViewManager, sets the attached flags and then calls onAttached; detaching reverses each step
 * before calling onDetached. closeCurrentView removes the group from its parent on a later
 * message-loop turn and then notifies the listener. Setters return the self type T for chaining.
 */
package com.milavia.sdk.base.widget.fun_view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.interfaces.IFunView;

/**
 * 基础ViewGroup
 *
 * @Package: com.milavia.sdk.base.widget.fun_view
 */
public class FunViewGroup<T extends FunViewGroup<T>> extends RelativeLayout implements IFunView {
    /**
     * doFirst runs before init in every constructor; because it is protected and called from a
     * constructor, a subclass override runs before that subclass's own field initializers.
     */
    public FunViewGroup(Context context) {
        super(context);
        doFirst();
        init();
    }

    public FunViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        doFirst();
        init();
    }

    public FunViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doFirst();
        init();
    }

    //base size adapter
    private FunSizeAdapter mSizeAdapter;
    // views id
    private String mViewId, mGroupId;
    private IFunView.OnFunViewCloseListener mCloseListener;

    protected boolean isLandscape;
    /**
     * init sets mIsAttached and mIsDetached to opposite values, and so does each window callback;
     * a new group starts detached.
     */
    private boolean mIsAttached, mIsDetached, mIsCancelable;

    private void init() {
        mIsAttached = false;
        mIsDetached = true;
        mIsCancelable = false;
        // Setting a click listener makes the group clickable, so taps on its background are
        // consumed and logged rather than passed to views behind it.
        setOnClickListener(v -> FunLog.d("[FPViewGroup] ignore this click, [{0} # {1}]", mGroupId, mViewId));
    }

    protected void doFirst() {
        try {
            // Any orientation other than portrait counts as landscape, so both
            // ORIENTATION_LANDSCAPE and ORIENTATION_UNDEFINED give true; this class sets the field
            // only here, so it reflects orientation at construction.
            isLandscape = getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        } catch (Throwable t) {
            // The flag is set to true before the throwable is rethrown, so construction still
            // fails.
            isLandscape = true;
            throw t;
        }
    }

    public boolean isLandscape() {
        return isLandscape;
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
        // setSizeAdapter or setAxureSize must come first or a NullPointerException results.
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
        // Lazily falls back to the runtime class name and caches it; a null viewId passed to
        // setGroupAndViewId makes the next call fall back again.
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
        // The unchecked cast holds only when a subclass names itself as T, e.g. class B extends
        // FunViewGroup<B>.
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T viewImpl() {
        return (T) this;
    }

    @Override
    public void closeCurrentView() {
        // Posted so the parent is not changed during the current event or layout pass; the
        // listener is notified even when there was no ViewGroup parent.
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
        // The pause hook runs after the framework has saved state for this group and its children.
        onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FunViewManager.add(this);
        mIsAttached = true;
        mIsDetached = false;
        // The flags are updated before the hook, so isAttached() already returns true inside
        // onAttached.
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FunViewManager.remove(this);
        mIsAttached = false;
        mIsDetached = true;
        // Here too the flags change first, so isDetached() already returns true inside onDetached.
        onDetached();
    }

    /**
     * 是否可以通过调用clear all view方法移除掉
     *
     * @return true:表示可以, false: 表示不可以
     */
    @Override
    public boolean canByCleanAllViews() {
        // Returning true lets a clear-all pass remove this group; a subclass overrides this to
        // return false to keep it.
        return true;
    }

}
