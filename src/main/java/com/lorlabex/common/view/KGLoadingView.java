package com.lorlabex.common.view;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * A loading layer laid over a window: a spinning indicator in the centre of a translucent
 * background. It is a part of that window, not a window of its own; show and hide it with
 * setVisibility. Touches pass through it to the window beneath.
 */
public class KGLoadingView extends KGViewGroup {

    /** The indicator's side in design units, multiplied by the scale. */
    private static final float INDICATOR_SIZE = 80f;

    private KGLoadingView(Context context, float scale) {
        super(context);
        setIsAddToWindowManager(false);
        setBackgroundColor(UIUtil.getColor(context, "kg_tools__transparent_150"));

        ProgressBar indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        int size = (int) (INDICATOR_SIZE * scale);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(indicator, params);
    }

    /** A loading view on the game's activity, its indicator sized by the window's scale. */
    public static KGLoadingView create(float scale) {
        return new KGLoadingView(KGTools.getActivity(), scale);
    }
}
