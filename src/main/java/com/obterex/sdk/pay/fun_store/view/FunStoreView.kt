/*
 * Builds the store's choice dialog in code and turns every design size from UIRes into pixels
 * through one scale factor fixed in the constructor. The constructor lays out the dimmed backdrop,
 * the dialog image, the title, the close button and the two cards. card and showTips wire up the
 * taps, and finish takes the view off screen before handing the action to FunStore. Nothing is on
 * screen until show is called.
 */
package com.obterex.sdk.pay.fun_store.view

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Typeface
import android.util.SizeF
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lorlabex.tools.KGTools
import com.lorlabex.tools.UIUtil
import com.lorlabex.tools.imgloader.ImgLoader
import com.obterex.sdk.pay.fun_store.FunStore
import com.obterex.sdk.pay.fun_store.data.Config

/**
 * The choice dialog over the game, laid out by the config's UIRes: the app store card and the web
 * store card, each with its select mark, and close. Picking the web store first shows the tips
 * dialog with popupMsg when there is one; a tap beside the tips goes back to the choice. Ends with
 * onChoice(FunStore.ACTION_IAP, ACTION_FUN_STORE or ACTION_CLOSE), once the view is gone.
 */
class FunStoreView(
    private val activity: Activity,
    private val config: Config,
    private val onChoice: (String) -> Unit,
) : FrameLayout(activity) {

    private val res = config.uiRes
    private val landscape = activity.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
    private val scale: Float
    /**
     * Holds the select mark of each card in the order the cards are built, so a tap on one card
     * can set its own mark and clear the other.
     */
    private val marks = ArrayList<ImageView>()

    init {
        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__transparent_180"))
        // Being clickable, the backdrop takes the taps that land on it, so they don't reach the
        // game underneath.
        isClickable = true
        val dlg = res.uiSize.dlgView(landscape)
        val metrics = activity.resources.displayMetrics
        // Fits the design dialog into 95% of the screen on the tighter axis. For example, a
        // 1920x1080 screen and a 1000x600 dialog give min(1824/1000, 1026/600) = min(1.824, 1.71)
        // = 1.71. It must be set before the first px or text call below, because both read it.
        scale = minOf(metrics.widthPixels * 0.95f / dlg.width, metrics.heightPixels * 0.95f / dlg.height)

        val dialog = FrameLayout(activity)
        image(dialog, res.bg())
        addView(dialog, LayoutParams(px(dlg.width), px(dlg.height), Gravity.CENTER))

        val size = res.uiSize
        val title = text(UIUtil.getString(activity, "fun_store__title"), res.uiColor.normal, 40f)
        title.setTypeface(title.typeface, Typeface.BOLD)
        dialog.addView(title, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START or Gravity.TOP).apply {
            leftMargin = px(size.titleMarginStart(landscape))
            topMargin = px(size.titleMarginTop(landscape))
        })
        val close = ImageView(activity)
        image(close, res.close())
        close.setOnClickListener { finish(FunStore.ACTION_CLOSE) }
        dialog.addView(close, LayoutParams(px(size.closeSize(landscape)), px(size.closeSize(landscape)), Gravity.END or Gravity.TOP).apply {
            topMargin = px(size.closeMarginTop(landscape))
            rightMargin = px(size.closeMarginEnd(landscape))
        })

        val cards = LinearLayout(activity)
        // Landscape puts the two cards side by side and portrait stacks them; the app store card
        // comes first either way.
        cards.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        cards.gravity = Gravity.CENTER
        cards.addView(iapCard(size.iapCard(landscape)))
        cards.addView(funStoreCard(size.funStoreCard(landscape)))
        dialog.addView(cards, LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
            topMargin = px(size.titleMarginTop(landscape) + 60f)
        })
    }

    fun show() {
        // Adds the view at full size over the activity's content. FunStore.callSdk builds no new
        // dialog while one is still attached to the same activity.
        KGTools.getActivityContentView(activity).addView(this, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun iapCard(size: SizeF): View {
        val column = column()
        column.addView(text(UIUtil.getString(activity, "fun_store__iap"), res.uiColor.normal, 36f))
        column.addView(text(UIUtil.getString(activity, "fun_store__iap_tips"), res.uiColor.normal, 26f))
        return card(res.iapBox(), size, column) { finish(FunStore.ACTION_IAP) }
    }

    private fun funStoreCard(size: SizeF): View {
        val column = column()
        val logo = ImageView(activity)
        image(logo, res.funStoreLogo())
        column.addView(logo, LinearLayout.LayoutParams(px(240f), px(90f)))
        column.addView(text(UIUtil.getString(activity, "fun_store__web"), res.uiColor.normal, 36f))
        column.addView(text(UIUtil.getString(activity, "fun_store__web_tips"), res.uiColor.funStoreTips, 26f))
        val gift = LinearLayout(activity)
        gift.gravity = Gravity.CENTER
        val icon = ImageView(activity)
        image(icon, res.giftIcon())
        gift.addView(icon, LinearLayout.LayoutParams(px(64f), px(64f)).apply { rightMargin = px(res.uiSize.cardTextMargin) / 2 })
        gift.addView(text(UIUtil.getString(activity, "fun_store__web_gift"), res.uiColor.funStoreContent, 30f))
        column.addView(gift)
        return card(res.funStoreBox(), size, column) {
            val msg = config.popupMsg
            // With no tips text the web store is picked at once; otherwise the choice waits for
            // the OK button of the tips dialog.
            if (msg.isNullOrEmpty()) finish(FunStore.ACTION_FUN_STORE) else showTips(msg)
        }
    }

    /** A card: its box, its content, its select mark at the top right; a tap marks it, then picks it. */
    private fun card(box: String?, size: SizeF, content: View, onPick: () -> Unit): View {
        val card = FrameLayout(activity)
        image(card, box)
        card.addView(content, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val mark = ImageView(activity)
        image(mark, res.selectNo())
        marks.add(mark)
        card.addView(mark, LayoutParams(px(48f), px(48f), Gravity.END or Gravity.TOP).apply {
            topMargin = px(res.uiSize.cardTextMargin)
            rightMargin = px(res.uiSize.cardTextMargin)
        })
        card.setOnClickListener {
            // The marks change before onPick, so the picked card shows as selected while the tips
            // layer is up.
            marks.forEach { image(it, if (it === mark) res.selectYes() else res.selectNo()) }
            onPick()
        }
        // Each side gets half the margin, so two neighbouring cards end up one full margin apart.
        // For example, a margin of 20 at scale 1.5 gives 30 px, which is 15 per side and 30
        // between the cards.
        val margin = px(res.uiSize.cardTextMargin) / 2
        return card.apply {
            layoutParams = LinearLayout.LayoutParams(px(size.width), px(size.height)).apply { setMargins(margin, margin, margin, margin) }
        }
    }

    private fun showTips(msg: String) {
        val layer = FrameLayout(activity)
        // A tap outside the box lands on this layer, which closes the tips and clears both marks
        // so the player chooses again.
        layer.setOnClickListener {
            removeView(layer)
            marks.forEach { image(it, res.selectNo()) }
        }
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        // Being clickable, the box keeps taps inside it from reaching the layer's close listener.
        box.isClickable = true
        image(box, res.dlgTipsBg())
        val padding = px(res.uiSize.cardTextMargin * 2)
        box.setPadding(padding, padding, padding, padding)
        val message = text(msg, res.uiColor.dlgTipsMsg, 30f)
        // Height 0 with weight 1 gives the message all the height that the OK button leaves.
        box.addView(message, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val yes = text(UIUtil.getString(activity, "fun_store__ok"), res.uiColor.dlgTipsBtnYesText, 32f)
        // FunStore stores 0 for an empty or unparsable primaryColor, and then the theme's button
        // color is used.
        yes.setBackgroundColor(if (config.primaryColor != 0) config.primaryColor else res.uiColor.dlgTipsBtnBg)
        yes.setOnClickListener { finish(FunStore.ACTION_FUN_STORE) }
        box.addView(yes, LinearLayout.LayoutParams(px(260f), px(80f)))
        layer.addView(box, LayoutParams(px(720f), px(420f), Gravity.CENTER))
        addView(layer, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun finish(action: String) {
        (parent as? ViewGroup)?.removeView(this)
        onChoice(action)
    }

    private fun column() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        val margin = px(res.uiSize.cardTextMargin)
        setPadding(margin, margin, margin, margin)
    }

    private fun text(text: String, color: Int, size: Float) = TextView(activity).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(color)
        // The size is set in raw pixels, so the device's font scale setting leaves the text in
        // proportion to the dialog.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
    }

    private fun image(view: View, uri: String?) {
        ImgLoader.load(uri).into(view)
    }

    /**
     * Truncates toward zero, so 48 design units at scale 1.71 give 82 px.
     */
    private fun px(size: Float) = (size * scale).toInt()
}
