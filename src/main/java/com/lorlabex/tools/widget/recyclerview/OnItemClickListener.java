package com.lorlabex.tools.widget.recyclerview;

import android.view.View;

/** A click on a view of a KGHolder: the holder, the clicked view and the holder's adapter position. */
public interface OnItemClickListener {

    void onItemClick(KGHolder holder, View view, int position);
}
