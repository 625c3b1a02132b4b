package com.lorlabex.tools;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.BreakIterator;

/**
 * Text that shrinks to fit a box. Each method sets the text, then lowers the TextView's text size,
 * starting from its current size and never enlarging it, until the text fits the given width and
 * height in px. A width or height of 0 or less leaves that side unconstrained. Callers that refit a
 * recycled view reset its size first, since every fit starts from the size the view has now.
 */
public final class TvUtil {

    /** The smallest size a fit goes down to, in px. */
    private static final float MIN_TEXT_SIZE = 1f;
    /** How much the size drops per try, in px. */
    private static final float STEP = 1f;

    private TvUtil() {
    }

    /** One line inside the box less the view's padding. */
    public static void autoFitText(TextView tv, CharSequence text, int width, int height) {
        fit(tv, text, width, height, false, true);
    }

    /** One line inside the whole box; the view's padding is not taken off. */
    public static void autoFitTextWithNoPadding(TextView tv, CharSequence text, int width, int height) {
        fit(tv, text, width, height, false, false);
    }

    /** One line inside the width less the view's padding, whatever its height. */
    public static void autoWidthFitTextSize(TextView tv, CharSequence text, int width) {
        fit(tv, text, width, -1, false, true);
    }

    /** autoFitText for styled text (Spanned from Html.fromHtml, spans) and sizes given as float. */
    public static void autoFitHtml(TextView tv, CharSequence text, float width, float height) {
        fit(tv, text, (int) width, (int) height, false, true);
    }

    /**
     * Wraps the text within the view's maxLines inside the box less the view's padding, without
     * breaking a word.
     *
     * @return the number of lines the text takes at the size chosen
     */
    public static int autoFitMoreLine(TextView tv, CharSequence text, int width, int height) {
        return fit(tv, text, width, height, true, true);
    }

    /** autoFitMoreLine for styled text. */
    public static int autoFitMoreLineHtml(TextView tv, CharSequence text, int width, int height) {
        return fit(tv, text, width, height, true, true);
    }

    /** autoFitMoreLine inside the whole box; the view's padding is not taken off. */
    public static int autoFitMoreLineWithNoPadding(TextView tv, CharSequence text, int width, int height) {
        return fit(tv, text, width, height, true, false);
    }

    /** Sets the text and the largest size not above the current one that fits; returns the line count. */
    private static int fit(TextView tv, CharSequence text, int width, int height, boolean multiLine, boolean withPadding) {
        tv.setText(text);
        CharSequence content = text == null ? "" : text;
        int availW = -1;
        int availH = -1;
        if (width > 0) {
            availW = Math.max(1, withPadding ? width - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight() : width);
        }
        if (height > 0) {
            availH = Math.max(1, withPadding ? height - tv.getCompoundPaddingTop() - tv.getCompoundPaddingBottom() : height);
        }
        int maxLines = multiLine ? tv.getMaxLines() : 1;
        if (maxLines <= 0) {
            maxLines = Integer.MAX_VALUE;
        }

        TextPaint paint = new TextPaint(tv.getPaint());
        float start = tv.getTextSize();
        float size = start;
        Layout layout;
        while (true) {
            paint.setTextSize(size);
            layout = measure(tv, content, paint, multiLine ? availW : -1);
            if (fits(layout, content, paint, availW, availH, multiLine, maxLines) || size <= MIN_TEXT_SIZE) {
                break;
            }
            size = Math.max(MIN_TEXT_SIZE, size - STEP);
        }
        if (size < start) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        return Math.min(layout.getLineCount(), maxLines);
    }

    /** The text laid out at the paint's size, wrapped at the width, or unwrapped when width is 0 or less. */
    private static Layout measure(TextView tv, CharSequence text, TextPaint paint, int width) {
        int layoutWidth = width > 0 ? width : Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, paint)));
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(tv.getLineSpacingExtra(), tv.getLineSpacingMultiplier())
                .setIncludePad(tv.getIncludeFontPadding())
                .setBreakStrategy(tv.getBreakStrategy())
                .setHyphenationFrequency(tv.getHyphenationFrequency())
                .build();
    }

    private static boolean fits(Layout layout, CharSequence text, TextPaint paint, int availW, int availH,
                                boolean multiLine, int maxLines) {
        if (availH > 0 && layout.getHeight() > availH) {
            return false;
        }
        if (!multiLine) {
            return availW <= 0 || Layout.getDesiredWidth(text, paint) <= availW;
        }
        return layout.getLineCount() <= maxLines && !breaksAWord(layout, text);
    }

    /** True when a line ends where the text may not be broken, i.e. inside a word that was too wide. */
    private static boolean breaksAWord(Layout layout, CharSequence text) {
        if (layout.getLineCount() < 2) {
            return false;
        }
        BreakIterator breaks = BreakIterator.getLineInstance();
        breaks.setText(text.toString());
        for (int i = 0; i < layout.getLineCount() - 1; i++) {
            int end = layout.getLineEnd(i);
            if (end > 0 && end < text.length() && !breaks.isBoundary(end)) {
                return true;
            }
        }
        return false;
    }
}
