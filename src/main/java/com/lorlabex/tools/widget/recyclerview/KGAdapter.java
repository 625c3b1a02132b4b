package com.lorlabex.tools.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The SDK's RecyclerView adapter: a subclass keeps its rows in the list getData returns, and its
 * KGHolders pass their clicks to the listener set here.
 */
public abstract class KGAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private OnItemClickListener mOnItemClickListener;

    /** The adapter's own list of rows; updateAllData fills it in place. */
    public abstract List<?> getData();

    @Override
    public int getItemCount() {
        List<?> data = getData();
        return data == null ? 0 : data.size();
    }

    /**
     * Replaces the rows with a copy of the given ones (null clears them). It does not notify the
     * RecyclerView: callers call notifyDataSetChanged.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateAllData(List<?> data) {
        List rows = getData();
        rows.clear();
        if (data != null) {
            rows.addAll(data);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }
}
