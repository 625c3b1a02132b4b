/*
 * Drives a row of page-indicator dots. It keeps one Boolean per dot, with at most one set to true,
 * and remembers the marked index. select moves the mark and refreshes every cell. Each cell shows
 * a small base dot plus a full-size highlight image that is visible only for the marked index.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class DotIndicatorAdapter extends KGAdapter<DotIndicatorAdapter.DotHolder> {
    private List<Boolean> selections = new ArrayList<>();
    private int selectedIndex;

    /**
     * With a size of zero or less, the list stays empty and selectedIndex stays 0; a size of 3
     * with selectIndex 1 gives false, true, false.
     */
    public DotIndicatorAdapter(int size, int selectIndex) {
        if (size <= 0) return;
        for (int i = 0; i < size; i++) {
            selections.add(i == selectIndex);
        }
        selectedIndex = selectIndex;
    }

    @Override
    public DotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout view = new RelativeLayout(parent.getContext());
        view.setLayoutParams(new RelativeLayout.LayoutParams(KGGiftStore.realSize(20f), KGGiftStore.realSize(24f)));
        return new DotHolder(view).setAdapter(this);
    }

    /**
     * Both index and the previous selectedIndex must lie within the list, or List.set throws
     * IndexOutOfBoundsException. From false, true, false, select(2) gives false, false, true.
     */
    public void select(int index) {
        selections.set(selectedIndex, false);
        selections.set(index, true);
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DotHolder viewHolder, int position) {
        // Each cell's state comes only from its entry in selections, so a full refresh redraws the
        // mark in its new place.
        viewHolder.setActive(selections.get(position));
    }

    class DotHolder extends KGHolder<DotHolder> implements View.OnClickListener {
        private final ImageView     indexView;
        private       RelativeLayout dotContainer;

        DotHolder(View view) {
            super(view);
            dotContainer = (RelativeLayout) view;
            dotContainer.setOnClickListener(this);

            ImageView dotView = new ImageView(dotContainer.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(6f), KGGiftStore.realSize(6f));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            dotContainer.addView(dotView, params);
            ImgLoader.load("android_asset://kg-gift-store/sdk__black_dot.png").into(dotView);

            indexView = new ImageView(dotContainer.getContext());
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dotContainer.addView(indexView, params);
            ImgLoader.load("android_asset://kg-gift-store/sdk__dot_index.png").size(params.width, params.height).into(indexView);
        }

        public void setActive(Boolean select) {
            // Only the highlight is hidden; the base dot underneath stays visible in every cell.
            indexView.setVisibility(select ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public List<?> getData() {
        return selections;
    }
}
