/*
 * Panel for a "buy N send M" gift-store activity, with every view built in code rather than
 * inflated. initView builds a banner, title, slogan, countdown, a question-mark button that opens
 * a description overlay, and a horizontal RecyclerView of gift-package groups backed by
 * PackAdapter. onAttached then runs updateData, the countdown and updateUI in that order, and all
 * three read the shared mTabInfo. initView must run first, because the adapter, layout manager and
 * countdown buffer only exist after it. Card clicks change StoreGroup state (enabled for the
 * flipped description side, defaultIndex for the selected package) and then ask the adapter to
 * rebind that card.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.adapter.GiftViewHolder;
import com.lorlabex.giftstore.impl.adapter.PackAdapter;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.model.ThemeImages;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.GradientTextView;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.widget.GifImageView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.Set;

public class ActivityBuyNSendMViewImpl extends BaseGiftView implements OnItemClickListener {

    /**
     * Inner container holding the banner, texts, countdown and list; the description overlay is
     * also added here when first opened.
     */
    private RelativeLayout rl_main;
    private RecyclerView   rv_gift_pkg_chain;
    private GifImageView   iv_banner;
    private ImageView      iv_gift_banner;
    private TextView       tv_end_time;
    private ImageView      iv_time_logo;
    private GradientTextView tv_title;
    private TextView       tv_slogan;
    private View           v_question_mark;
    private ImageView      iv_back;
    private TextView       tv_desc;

    /**
     * Horizontal layout manager; checkMaxVisibleItemPosition and the find*VisibleItemPosition
     * methods read visible positions from it.
     */
    private LinearLayoutManager llm;
    private PackAdapter              adapter;
    // Refreshes the remaining-time label once per second until the view is detached.
    private Runnable       countdown = new Runnable() {
        @Override
        public void run() {
            // Example: endTime minus current time of 90,500 ms gives secs = 90; the millisecond
            // difference is truncated by the integer division before the cast.
            if (mTabInfo != null) {
                mEndTimeSb.setLength(0);
                long currentTime = KGGiftStore.get().getConfig().updateCurrentTime();
                int secs = (int) ((mTabInfo.endTime - currentTime) / 1000);
                GiftStoreHelper.appendCountdown(mEndTimeSb, secs, Integer.MAX_VALUE);

                // An empty countdown string hides both the time label and the hourglass; the
                // visibility check avoids re-setting a state that is already applied.
                if (TextUtils.isEmpty(mEndTimeSb)) {
                    if (tv_end_time.getVisibility() == VISIBLE) {
                        tv_end_time.setVisibility(INVISIBLE);
                        iv_time_logo.setVisibility(INVISIBLE);
                    }
                } else {
                    // The paint size is reset to the base size before each fit, so the size fitted
                    // on the previous tick is not carried into this one.
                    tv_end_time.getPaint().setTextSize(realSizeFSelf(25));
                    ViewGroup.LayoutParams lp = tv_end_time.getLayoutParams();
                    TvUtil.autoFitText(tv_end_time, mEndTimeSb.toString(), lp.width, lp.height);
                    if (tv_end_time.getVisibility() != VISIBLE) {
                        tv_end_time.setVisibility(VISIBLE);
                        iv_time_logo.setVisibility(VISIBLE);
                    }
                }
            }

            // Reposting from inside run keeps the loop going only while the view is attached; the
            // first call comes from onAttached.
            if (!isDetached()) {
                ThreadPools.getInstance().getMainHandler().postDelayed(this, 1000);
            }
        }
    };
    /**
     * Reused buffer for the countdown text, cleared at the start of each tick; it is created at
     * the end of initView, so the countdown must not run before that.
     */
    private StringBuilder mEndTimeSb;


    /**
     * High-water mark of the last visible item position, so the listener only ever sees increases.
     */
    private int maxVisibleItemPosition = 0;

    public ActivityBuyNSendMViewImpl(ActivityInfo tabInfo, String actionFrom, int itemIndex) {
        super(tabInfo, actionFrom, itemIndex);
        // A generated id is set because showDescView aligns its overlay views to this view's id.
        setId(VTools.getId());
    }

    public ActivityBuyNSendMViewImpl(ActivityInfo tabInfo, String actionFrom, int itemIndex, float scale) {
        super(tabInfo, actionFrom, itemIndex, scale);
        setId(VTools.getId());
    }


    /**
     * Reports the furthest item the user has seen so far. Example: after scrolling to position 3
     * and back to 1, the mark stays at 3 and nothing is reported. A result of -1 (nothing visible)
     * never exceeds the starting 0.
     */
    private void checkMaxVisibleItemPosition() {
        if (mMaxItemPositionChangedListener != null) {
            int last = llm.findLastVisibleItemPosition();
            if (last > maxVisibleItemPosition) {
                maxVisibleItemPosition = last;
                mMaxItemPositionChangedListener.onMaxItemPositionChanged(maxVisibleItemPosition);
            }
        }
    }

    /**
     * Opens the description overlay over the banner area. The text view and back button are
     * created lazily on the first call and reused afterwards. Every call shows them with a 200 ms
     * fade-in, hides the gift banner, and reloads the text from mTabInfo.detail as HTML, so an
     * updated detail appears on the next open.
     */
    private void showDescView() {
        if (tv_desc == null) {
            tv_desc = new TextView(getContext());
            int horizontalPadding = realSizeSelf(54);
            int verticalPadding = realSizeSelf(24);
            tv_desc.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            tv_desc.setTextColor(Color.rgb(226, 214, 172));
            tv_desc.setGravity(Gravity.START);
            tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(20));
            tv_desc.setMovementMethod(ScrollingMovementMethod.getInstance());
            ViewGroup.LayoutParams lp = getLayoutParams();
            // The overlay takes this view's width and the top banner's height, so it covers only
            // the banner strip.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lp.width, iv_banner.getLayoutParams().height);
            rlp.addRule(RelativeLayout.ALIGN_LEFT, getId());
            rlp.addRule(RelativeLayout.ALIGN_TOP, getId());
            rl_main.addView(tv_desc, rlp);
            ThemeImages themeImages = KGGiftStore.get().getConfig().themeImages;
            String maskKey = themeImages.getBuyNSendMBigMaskLayer();
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(maskKey))
                    .setCustomKey(maskKey)
                    .asDrawable()
                    .size(rlp.width, rlp.height)
                    .error("android_asset://kg-gift-store/sdk__big_desc_bg.png")
                    .into(tv_desc);
            iv_back = new ImageView(getContext());
            iv_back.setScaleType(ImageView.ScaleType.FIT_XY);
            int backPadding = realSizeSelf(14);
            // The tap area is the icon plus padding on both sides: 34 + 2 * 14 = 62 scaled units,
            // while the drawn icon stays 34.
            int size = realSizeSelf(34);
            size += backPadding * 2;
            iv_back.setPadding(backPadding, backPadding, backPadding, backPadding);
            rlp = new RelativeLayout.LayoutParams(size, size);
            rlp.addRule(RelativeLayout.ALIGN_TOP, getId());
            rlp.addRule(RelativeLayout.ALIGN_LEFT, getId());
            rl_main.addView(iv_back, rlp);
            String backButtonKey = themeImages.getBuyNSendMBackButton();
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(backButtonKey))
                    .setCustomKey(backButtonKey)
                    .size(size)
                    .error("android_asset://kg-gift-store/sdk__desc_back.png")
                    .into(iv_back);
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing reverses what showDescView does: it hides the overlay and back
                    // button, restores the gift banner, and fades the text out over 200 ms.
                    iv_back.setVisibility(GONE);
                    tv_desc.setVisibility(GONE);
                    iv_gift_banner.setVisibility(VISIBLE);
                    Animation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setDuration(200);
                    alphaAnimation.setRepeatCount(0);
                    alphaAnimation.setFillAfter(false);
                    tv_desc.setAnimation(alphaAnimation);
                }
            });
        }
        iv_back.setVisibility(VISIBLE);
        tv_desc.setVisibility(VISIBLE);
        iv_gift_banner.setVisibility(INVISIBLE);
        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(200);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setFillAfter(false);
        tv_desc.setAnimation(alphaAnimation);
        tv_desc.setText(Html.fromHtml(mTabInfo.detail));
    }

    @Override
    public String getActivityType() {
        return "buy_n_send_m";
    }

    @Override
    protected void initView(int xMargin) {
        // The panel is 930 by 563 scaled units, and rl_main fills it anchored to the bottom-right.
        int mainWidth = realSizeSelf(930);
        int mainHeight = realSizeSelf(563);
        ViewGroup.MarginLayoutParams mainParams = new ViewGroup.MarginLayoutParams(mainWidth, mainHeight);
        setLayoutParams(mainParams);
        // Clipping is disabled here and on fl_banner so the gift banner can draw above the panel's
        // top edge.
        setClipChildren(false);

        rl_main = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams rlMainParams =
                new RelativeLayout.LayoutParams(mainWidth, mainHeight);
        rlMainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlMainParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(rl_main, rlMainParams);

        ThemeImages themeImages = KGGiftStore.get().getConfig().themeImages;

        FrameLayout fl_banner = new FrameLayout(getContext());
        fl_banner.setClipChildren(false);
        // fl_banner is added after rl_main with the same layout params, so it sits on top of
        // rl_main's content.
        addView(fl_banner, rlMainParams);

        iv_gift_banner = new ImageView(getContext());
        iv_gift_banner.setScaleType(ImageView.ScaleType.FIT_XY);
        int bannerWidth = realSizeSelf(255);
        // The gift banner is 30 units taller than the top banner, and its -30 top margin makes
        // that extra height overhang above the panel.
        int bannerHeight = realSizeSelf(131) + realSizeSelf(30);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
        flp.gravity = Gravity.TOP | Gravity.LEFT;
        flp.topMargin = -realSizeSelf(30);
        fl_banner.addView(iv_gift_banner, flp);

        iv_banner = new GifImageView(getContext());
        iv_banner.setId(VTools.getId());
        iv_banner.setScaleType(ImageView.ScaleType.FIT_XY);
        bannerWidth = realSizeSelf(930);
        bannerHeight = realSizeSelf(131);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl_main.addView(iv_banner, lp);

        v_question_mark = new View(getContext());
        int questionMarkSize = realSizeSelf(32);
        lp = new RelativeLayout.LayoutParams(questionMarkSize, questionMarkSize);
        lp.topMargin = realSizeSelf(10);
        // xMargin is added to the right margin so the button is inset from the right side by the
        // caller's margin.
        lp.rightMargin = realSizeSelf(15) + xMargin;
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl_main.addView(v_question_mark, lp);
        String questionMarkKey = themeImages.getBuyNSendMQuestionMark();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(questionMarkKey))
                .setCustomKey(questionMarkKey)
                .asDrawable()
                .size(questionMarkSize)
                .placeholder("android_asset://kg-gift-store/sdk__question_mark.png")
                .error("android_asset://kg-gift-store/sdk__question_mark.png")
                .into(v_question_mark);
        v_question_mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDescView();
            }
        });
        // The typeface is loaded from app assets and used only for the countdown text.
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/CALIST.TTF");
        tv_end_time = new TextView(getContext());
        tv_end_time.setId(VTools.getId());
        tv_end_time.setSingleLine();
        tv_end_time.setIncludeFontPadding(false);
        tv_end_time.setTextColor(Color.parseColor("#78c83c"));
        int padding = realSizeSelf(30);
        tv_end_time.setPadding(padding, 0, padding, 0);
        tv_end_time.setGravity(Gravity.CENTER_VERTICAL);
        tv_end_time.setTypeface(typeface);

        lp = new RelativeLayout.LayoutParams(realSizeSelf(185),
                realSizeSelf(31));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // This lines the label's right edge up with the horizontally centred banner; bannerWidth
        // was reassigned to 930, so with the panel also 930 this evaluates to 0.
        lp.rightMargin = (mainParams.width - bannerWidth) / 2;
        lp.topMargin = realSizeSelf(95);
        rl_main.addView(tv_end_time, lp);
        String timeBackgroundKey = themeImages.getBuyNSendMTimeBackground();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(timeBackgroundKey))
                .setCustomKey(timeBackgroundKey)
                .size(lp.width, lp.height)
                .asDrawable()
                .into(tv_end_time);

        iv_time_logo = new ImageView(getContext());
        iv_time_logo.setScaleType(ImageView.ScaleType.FIT_XY);
        // The 31x31 hourglass is pinned to the label's top-left, inside its 30-unit left padding,
        // so it sits beside the text without covering it.
        lp = new RelativeLayout.LayoutParams(realSizeSelf(31), realSizeSelf(31));
        lp.addRule(RelativeLayout.ALIGN_TOP, tv_end_time.getId());
        lp.addRule(RelativeLayout.ALIGN_LEFT, tv_end_time.getId());
        rl_main.addView(iv_time_logo, lp);
        String hourglassKey = themeImages.getBuyNSendMTimeHourglass();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(hourglassKey))
                .setCustomKey(hourglassKey)
                .placeholder("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .error("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(lp.width, lp.height)
                .into(iv_time_logo);

        tv_title = new GradientTextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setGravity(Gravity.LEFT);
        tv_title.setSingleLine();
        tv_title.setTypeface(FontHelper.getTypeface());
        tv_title.setTextColor(Color.parseColor("#d38d1d"));
        tv_title.setTextSize(realSizeFSelf(46));
        int textPadding = realSizeSelf(18);
        tv_title.setPadding(textPadding, 0, textPadding, 0);
        lp =
                new RelativeLayout.LayoutParams(realSizeSelf(500),
                        realSizeSelf(55));
        lp.addRule(RelativeLayout.ALIGN_TOP, iv_banner.getId());
        lp.addRule(RelativeLayout.ALIGN_RIGHT, iv_banner.getId());
        lp.topMargin = realSizeSelf(20);
        lp.rightMargin = realSizeSelf(100);
        // The gradient runs vertically over the title's full 55-unit height, from light at the top
        // to darker at the bottom.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, lp.height, Color.parseColor("#fff18f"), Color.parseColor("#d38d1d"), Shader.TileMode.CLAMP);
        tv_title.setKgShader(linearGradient);
        tv_title.setShadow(0.5f, realSizeFSelf(2), realSizeFSelf(2), Color.parseColor("#27190a"));
        rl_main.addView(tv_title, lp);

        tv_slogan = new TextView(getContext());
        tv_slogan.setGravity(Gravity.LEFT);
        tv_slogan.setSingleLine();
        tv_slogan.setTextColor(Color.parseColor("#ffedb8"));
        tv_slogan.setTypeface(FontHelper.getTypeface());

        tv_slogan.setShadowLayer(1.0f, 1.0f, realSizeFSelf(2), KGGiftStoreViewImpl.SHADOW_COLOR);

        tv_slogan.setPadding(textPadding, 0, textPadding, 0);
        lp =
                new RelativeLayout.LayoutParams(lp.width, realSizeSelf(36));
        lp.addRule(RelativeLayout.ALIGN_LEFT, tv_title.getId());
        lp.addRule(RelativeLayout.BELOW, tv_title.getId());
        rl_main.addView(tv_slogan, lp);

        rv_gift_pkg_chain = new RecyclerView(getContext());
        rv_gift_pkg_chain.setClipToPadding(false);
        // The list's own size is fixed by its layout params (panel width minus 20, height 415),
        // which is what setHasFixedSize relies on.
        rv_gift_pkg_chain.setHasFixedSize(true);
        // With no item animator, the payload-based card flips and arrow rebinds update in place
        // without the default change animation.
        rv_gift_pkg_chain.setItemAnimator(null);
        rv_gift_pkg_chain.setOverScrollMode(OVER_SCROLL_NEVER);
        llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rv_gift_pkg_chain.setLayoutManager(llm);
        lp =
                new RelativeLayout.LayoutParams(mainParams.width - realSizeSelf(20),
                        realSizeSelf(415));
        lp.topMargin = realSizeSelf(8);
        lp.addRule(RelativeLayout.BELOW, iv_banner.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl_main.addView(rv_gift_pkg_chain, lp);
        adapter = new PackAdapter(scale);
        adapter.setOnItemClickListener(this);
        rv_gift_pkg_chain.setAdapter(adapter);
        rv_gift_pkg_chain.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Visible positions are checked only when scrolling stops, so the listener
                        // is not called on every scroll frame.
                        checkMaxVisibleItemPosition();
                        break;
                }
            }
        });
        mEndTimeSb = new StringBuilder();
    }

    @Override
    public int findFirstVisibleItemPosition() {
        // Returns -1 when there is no activity info or it has no groups; otherwise it returns the
        // layout manager's answer.
        return mTabInfo != null && !mTabInfo.groups.isEmpty() ? llm.findFirstVisibleItemPosition() : -1;
    }

    @Override
    public int findLastVisibleItemPosition() {
        return mTabInfo != null && !mTabInfo.groups.isEmpty() ? llm.findLastVisibleItemPosition() : -1;
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        return null;
    }

    @Override
    protected void onAttached() {
        // The order matters: data is set first, the countdown draws its first value immediately
        // and starts its one-second loop, and updateUI then refreshes images, texts and the list.
        updateData(mTabInfo);
        countdown.run();
        updateUI();
    }

    @Override
    public void onItemClick(KGHolder holder, View v, int index) {
        if (holder instanceof GiftViewHolder) {
            GiftViewHolder viewHolder = (GiftViewHolder) holder;
            // The info icon flips a card to its description side, which is marked by enabled =
            // false.
            if (v == viewHolder.infoIcon) {
                // Flip back the card currently showing its description before flipping this one.
                int flippedPosition = -1;
                // Only the first disabled group is looked for, because this handler keeps at most
                // one card flipped. If the user taps the card that is already flipped, it is
                // restored and then flipped again, so it ends up flipped.
                for (int i = 0; i < mTabInfo.groups.size(); i++) {
                    StoreGroup item = mTabInfo.groups.get(i);
                    if (!item.enabled) {
                        flippedPosition = i;
                        break;
                    }
                }
                if (flippedPosition >= 0) {
                    StoreGroup storeGroup =
                            mTabInfo.groups.get(flippedPosition);
                    storeGroup.enabled = true;
                    // The "reverse" payload lets the card run a partial rebind for the flip
                    // instead of a full rebind.
                    holder.getAdapter().notifyItemChanged(flippedPosition, "reverse");
                }
                StoreGroup storeGroup = mTabInfo.groups.get(index);
                storeGroup.enabled = false;
                holder.getAdapter().notifyItemChanged(index, "reverse");
                BiReporter.getInstance().report(mTabInfo, index, actionFrom);
            } else if (v == viewHolder.descBackground) {
                // Tapping the description side flips that card back to its front.
                StoreGroup storeGroup = mTabInfo.groups.get(index);
                storeGroup.enabled = true;
                holder.getAdapter().notifyItemChanged(index, "reverse");
            } else if (v == viewHolder.buyText) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(holder, v, index);
                }
            } else if (v == viewHolder.leftArrow) {
                StoreGroup storeGroup =
                        mTabInfo.groups.get(index);
                // defaultIndex stays within 0 to giftPackages.size() - 1. Example: with 3
                // packages, the right arrow does nothing at index 2 and the left arrow does
                // nothing at 0.
                if (storeGroup.defaultIndex > 0) {
                    storeGroup.defaultIndex -= 1;
                    // A full rebind without a payload refreshes the card for the new package, and
                    // the card's inner adapter then moves its selection to match.
                    holder.getAdapter().notifyItemChanged(index);
                    viewHolder.adapter.select(storeGroup.defaultIndex);
                }
            } else if (v == viewHolder.rightArrow) {
                StoreGroup storeGroup =
                        mTabInfo.groups.get(index);
                if (storeGroup.defaultIndex < storeGroup.giftPackages.size() - 1) {
                    storeGroup.defaultIndex += 1;
                    holder.getAdapter().notifyItemChanged(index);
                    viewHolder.adapter.select(storeGroup.defaultIndex);
                }
            }
        }
    }

    @Override
    public void updateData(ActivityInfo info) {
        // info must be non-null, since groups is read from it right after.
        this.mTabInfo = info;
        adapter.setData(info);
        // The spacing decoration applies only when there are exactly three groups. The count check
        // keeps repeated updateData calls from stacking decorations, and once added the decoration
        // stays even if the group count changes later.
        if (mTabInfo.groups != null &&
                mTabInfo.groups.size() == 3 &&
                rv_gift_pkg_chain.getItemDecorationCount() == 0) {
            rv_gift_pkg_chain.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every item except the last gets a 22-unit right gap, so there is no trailing
                    // space after the final card.
                    if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
                        outRect.set(0, 0, realSizeSelf(22), 0);
                    } else {
                        outRect.set(0, 0, 0, 0);
                    }
                }
            });
        }
    }

    @Override
    public void updateUI() {
        // Rebinding the whole list comes first so the cards reflect the data just passed to
        // updateData.
        adapter.notifyDataSetChanged();

        ThemeImages themeImages = KGGiftStore.get().getConfig().themeImages;

        ViewGroup.LayoutParams lp = iv_banner.getLayoutParams();
        // When mTabInfo is null, empty strings are passed as image keys and titles instead of
        // dereferencing it.
        String gif_bg =
                mTabInfo == null ? "" :
                        mTabInfo.getBannerBg();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(gif_bg))
                .setCustomKey(gif_bg)
                .asGif()
                .placeholder("android_asset://kg-gift-store/sdk__buy_n_send_m_banner_bg.png")
                .error("android_asset://kg-gift-store/sdk__buy_n_send_m_banner_bg.png")
                .size(lp.width, lp.height)
                .into(iv_banner);

        ViewGroup.LayoutParams vlp = iv_gift_banner.getLayoutParams();
        String pkg_bg =
                mTabInfo == null ? "" :
                        mTabInfo.getBanner();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(pkg_bg))
                .setCustomKey(pkg_bg)
                .size(vlp.width, vlp.height)
                .into(iv_gift_banner);

        vlp = tv_title.getLayoutParams();
        // The title and slogan sizes are reset to their base pixel sizes before autoFitText, so
        // each refresh fits from the same starting size.
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(36));
        TvUtil.autoFitText(tv_title, mTabInfo == null ?
                "" : mTabInfo.title, vlp.width, vlp.height);
        vlp = tv_slogan.getLayoutParams();
        tv_slogan.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(22));
        TvUtil.autoFitText(tv_slogan, mTabInfo == null ?
                "" : mTabInfo.slogan, vlp.width, vlp.height);
        // Posted so the visible-position check runs after the RecyclerView has had a chance to lay
        // out the refreshed data, not before.
        rv_gift_pkg_chain.post(new Runnable() {
            @Override
            public void run() {
                checkMaxVisibleItemPosition();
            }
        });
        // The question mark opens the description, so it is shown only when there is detail text
        // to display.
        if (mTabInfo != null && !TextUtils.isEmpty(mTabInfo.detail)) {
            v_question_mark.setVisibility(VISIBLE);
        } else {
            v_question_mark.setVisibility(INVISIBLE);
        }
    }
}
