package com.lorlabex.tools.widget.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The SDK's ViewHolder. The views a holder passes to setOnClickListener(this) report their clicks
 * to its adapter's OnItemClickListener, with the clicked view and the holder's position.
 */
public abstract class KGHolder<T extends KGHolder<T>> extends RecyclerView.ViewHolder implements View.OnClickListener {

    private KGAdapter<?> mAdapter;

    public KGHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public T setAdapter(KGAdapter<?> adapter) {
        mAdapter = adapter;
        return (T) this;
    }

    public KGAdapter<?> getAdapter() {
        return mAdapter;
    }

    /** Does nothing without an adapter, a listener or a position (e.g. while the row is removed). */
    @Override
    public void onClick(View v) {
        OnItemClickListener listener = mAdapter == null ? null : mAdapter.getOnItemClickListener();
        int position = getBindingAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onItemClick(this, v, position);
        }
    }
}
