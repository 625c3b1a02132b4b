package com.lorlabex.common.view.interfaces;

import android.view.View;

/** A click on a part of an SDK view: the view itself (e.g. a dialog) and the clicked child. */
public interface OnKGClickListener<T> {

    void onClick(T view, View v);
}
