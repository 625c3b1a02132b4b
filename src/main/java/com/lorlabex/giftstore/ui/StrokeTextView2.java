/*
 * Draws outlined text by keeping a private TextView whose paint is set to stroke style. That view
 * is drawn under the fill text of the GradientTextView superclass. Layout, measure, padding,
 * gravity, typeface and single-line calls are forwarded to the inner view so both glyph sets line
 * up. By default the inner view copies this view's text; after setStrokeText it shows the given
 * Spannable instead.
 */
package com.lorlabex.giftstore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

@Deprecated
public class StrokeTextView2 extends GradientTextView {

    //用于绘制原来GradientTextView的内容
    private              TextView textView     = null;
    /**
     * Starts false. setStrokeText sets it true, and no shown code resets it.
     */
    private              boolean  strokeMode;


    public StrokeTextView2(Context context) {
        super(context);
        //构造的时候实例化一个textView对象
        textView = new TextView(context);
    }

    /**
     * 设置描边的宽度以及颜色
     *
     * @param strokeColor 描边颜色
     * @param strokeWidth 描边宽度
     */
    public void setStroke(int strokeColor, int strokeWidth) {
        //获取paint对象
        TextPaint tp = textView.getPaint();
        //设置描边宽度
        tp.setStrokeWidth(strokeWidth);
        //设置类型为描边
        tp.setStyle(Paint.Style.STROKE);
        //设置描边颜色
        textView.setTextColor(strokeColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!strokeMode) {
            CharSequence textViewText = textView.getText();
            // The text is copied only when it differs, so an unchanged text does not reset the
            // inner view on every frame.
            if (textViewText == null || !textViewText.equals(getText())) {
                textView.setText(getText());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
            }
        }
        textView.draw(canvas);//先绘制描边
        super.onDraw(canvas);//再绘制本身的文字
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The inner view is never added to a layout. It gets its bounds only through this
        // forwarded call and must match this view's bounds.
        textView.layout(left, top, right, bottom);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In stroke mode this sync is skipped so the Spannable set by setStrokeText is kept.
        if (!strokeMode) {
            CharSequence textViewText = textView.getText();
            if (textViewText == null || !textViewText.equals(getText())) {
                textView.setText(getText());
                // A text change found during measure schedules a redraw so the outline is painted
                // with the new text.
                postInvalidate();
            }
        }
        // The size is synced even in stroke mode, so the outline always uses this view's text
        // size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        // Measuring with the same specs keeps the inner view's size equal to this view's.
        textView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        textView.setGravity(gravity);
    }

    @Override
    public void setIncludeFontPadding(boolean includepad) {
        super.setIncludeFontPadding(includepad);
        textView.setIncludeFontPadding(includepad);
    }

    /**
     * This is a separate method, not an override. Calling setTypeface directly changes only the
     * fill text, not the outline.
     */
    public void setKGTypeface(Typeface tf) {
        super.setTypeface(tf);
        textView.setTypeface(tf);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Both views receive the same LayoutParams object.
        textView.setLayoutParams(params);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        textView.setPadding(left, top, right, bottom);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        textView.setPaddingRelative(start, top, end, bottom);
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        textView.setSingleLine();
    }

    public void setStrokeText(Spannable text){
        // From here on, onDraw and onMeasure stop copying this view's text. The outline shows this
        // Spannable even if the fill text differs.
        this.strokeMode = true;
        textView.setText(text);
    }
}
