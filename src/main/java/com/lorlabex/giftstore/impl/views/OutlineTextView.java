/*
 * A text view that paints an outline of its text beneath the normal text. onDraw draws the text
 * once with a stroke paint built from the view's own paint, then lets the superclass draw the fill
 * on top. A plain TextView, measureView, is kept in step with this view's text, layout params,
 * measure specs and bounds.
 */
package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {

    private int strokeWidth = 0;
    private int strokeColor = 0;
    private TextPaint strokePaint;
    private final TextView measureView;

    public OutlineTextView(Context context) {
        super(context);
        measureView = new TextView(context);
    }

    /**
     * The outline's colour and width in pixels. Until this is called the outline is transparent
     * and zero wide, so none is painted.
     */
    public void setStroke(int color, int width) {
        strokeColor = color;
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke paint is created once and reused. Text size and flags are copied from the
        // current paint on every draw, so changes to the text size are followed.
        if (strokePaint == null) {
            strokePaint = new TextPaint();
        }
        TextPaint originalPaint = getPaint();
        strokePaint.setTextSize(originalPaint.getTextSize());
        strokePaint.setFlags(originalPaint.getFlags());
        strokePaint.setAlpha(originalPaint.getAlpha());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);

        String text = getText().toString();
        // The outline is centred horizontally and drawn as one line at the first baseline. For a
        // view 200 wide and text 120 wide, x is 40.
        float x = (getWidth() - strokePaint.measureText(text)) / 2.0f;
        float y = getBaseline();

        canvas.drawText(text, x, y, strokePaint);

        // The fill is drawn after the stroke, so it covers the stroke's inner half.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        measureView.layout(left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        CharSequence charSequence = measureView.getText();

        if (charSequence == null || !charSequence.equals(getText())) {
            measureView.setText(getText());
            postInvalidate();
        }

        measureView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        measureView.setLayoutParams(params);
    }
}
