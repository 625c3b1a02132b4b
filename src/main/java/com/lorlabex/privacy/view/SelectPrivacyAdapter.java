/*
 * Lists selectable privacy items in a RecyclerView. Each SelectPrivacyData holds a message, a link
 * and a selected flag, and each row shows a box image, a tick that is visible only while the item
 * is selected, and the message text. onCreateViewHolder builds a 486 by 60 scaled row. The
 * SelectPrivacyHolder constructor creates the three child views and then calls initView, which
 * subclasses can override to lay them out differently. All sizes come from the ScaleUtil
 * singleton.
 */
package com.lorlabex.privacy.view;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import java.util.ArrayList;
import java.util.List;

public class SelectPrivacyAdapter extends KGAdapter<SelectPrivacyAdapter.SelectPrivacyHolder> {

    /**
     * getData returns this same list rather than a copy, so changes made through it show up on the
     * next bind.
     */
    private final List<SelectPrivacyData> mData = new ArrayList<>();

    @Override
    public List<SelectPrivacyData> getData() {
        return mData;
    }

    @NonNull
    @Override
    public SelectPrivacyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(realSize(486f), realSize(60f)));
        return new SelectPrivacyHolder(layout, this).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectPrivacyHolder holder, int position) {
        // Looks up the item at position in mData and lets the holder apply it.
        holder.bindHolder(mData.get(position), position);
    }

    /**
     * Scaled sizes come from the shared ScaleUtil instance; the holder calls these through its
     * adapter argument.
     */
    private int realSize(float size) {
        return ScaleUtil.INSTANCE().realSize(size);
    }

    private float realSizeF(float size) {
        return ScaleUtil.INSTANCE().realSizeF(size);
    }

    /**
     * A mutable item: message is the row text, selectStatus drives the tick, and link is stored
     * alongside for callers.
     */
    public static class SelectPrivacyData {
        private String link;
        private String message;
        private boolean selectStatus;

        public boolean getSelectStatus() {
            return selectStatus;
        }

        public void setSelectStatus(boolean selectStatus) {
            this.selectStatus = selectStatus;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    /**
     * Row holder that owns the box, tick and message views, and acts as its own click listener for
     * the box.
     */
    public static class SelectPrivacyHolder extends KGHolder<SelectPrivacyHolder> implements View.OnClickListener {

        public final ImageView selectIvBg;
        protected final ImageView checkIv;
        protected final TextView messageTv;

        /**
         * The views are created before initView is called because an overriding initView, such as
         * KGLocalPrivacyPopView's, adds and styles these same instances.
         */
        public SelectPrivacyHolder(View holderView, SelectPrivacyAdapter adapter) {
            super(holderView);
            Context context = holderView.getContext();
            this.selectIvBg = new ImageView(context);
            this.checkIv = new ImageView(context);
            this.messageTv = new TextView(context);
            setAdapter(adapter);
            initView(holderView, adapter);
        }

        /**
         * Default row layout: a 35-unit box at the left, vertically centered, with the tick over
         * it and the text to its right.
         */
        protected void initView(View holderView, SelectPrivacyAdapter adapter) {
            RelativeLayout layout = (RelativeLayout) holderView;
            selectIvBg.setScaleType(ImageView.ScaleType.FIT_XY);
            selectIvBg.setId(VTools.getId());
            RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(adapter.realSize(35f), adapter.realSize(35f));
            iconLp.addRule(RelativeLayout.CENTER_VERTICAL);
            layout.addView(selectIvBg, iconLp);
            // Passes the current ScaleUtil scale into TransformTo9Patch, whose div methods below
            // choose the stretch region.
            ImgLoader.load("android_asset://sdk-privacy-policy/sdk__select_privacy_bg.png")
                    .asDrawable()
                    .size(iconLp.width, iconLp.height)
                    .transformDrawable(new TransformTo9Patch(ScaleUtil.INSTANCE().currentScale()) {
                        @Override
                        public int[] getDivX(int width) {
                            // 以中心像素作为拉伸区域
                            int divX = width / 2;
                            // For width 36, divX is 18 and the span is {17, 18}; for an odd width
                            // of 35 it is {16, 17}.
                            return new int[] { divX - 1, divX };
                        }

                        @Override
                        public int[] getDivY(int height) {
                            // 以中心像素作为拉伸区域
                            int divY = height / 2;
                            // Heights follow the same rule, so a height of 36 gives {17, 18}.
                            return new int[] { divY - 1, divY };
                        }
                    })
                    .into(selectIvBg);
            selectIvBg.setOnClickListener(this);

            // The tick is 40 by 35 units with no horizontal rule, so it sits at the row's left
            // edge over the box.
            RelativeLayout.LayoutParams checkIvLp = new RelativeLayout.LayoutParams(adapter.realSize(40f), adapter.realSize(35f));
            checkIvLp.addRule(RelativeLayout.CENTER_VERTICAL);
            layout.addView(checkIv, checkIvLp);
            ImgLoader.load("android_asset://sdk-privacy-policy/sdk__green_tick.png").into(checkIv);

            messageTv.setId(VTools.getId());
            messageTv.setMaxLines(2);
            messageTv.setGravity(Gravity.CENTER_VERTICAL);
            // Pads 10 units before the text and 30 after it; the text is capped at two lines.
            messageTv.setPadding(adapter.realSize(10f), 0, adapter.realSize(30f), 0);
            messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSizeF(22f));
            messageTv.setTextColor(Color.rgb(173, 164, 147));
            RelativeLayout.LayoutParams messageTvLp = new RelativeLayout.LayoutParams(WRAP_CONTENT, adapter.realSize(60f));
            messageTvLp.addRule(RelativeLayout.RIGHT_OF, selectIvBg.getId());
            layout.addView(messageTv, messageTvLp);
        }

        public void bindHolder(SelectPrivacyData data, int position) {
            // The tick shows only when selectStatus is true; INVISIBLE keeps its place in the
            // layout.
            checkIv.setVisibility(data.getSelectStatus() ? View.VISIBLE : View.INVISIBLE);
            messageTv.setText(data.getMessage());
        }

    }
}
