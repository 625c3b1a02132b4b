/*
 * A KGViewGroup built from an Activity; its JSON binding and click-listener setters have empty
 * bodies and change nothing.
 */
package com.lorlabex.giftstore.impl.views;

import android.app.Activity;
import android.view.View;

import com.lorlabex.tools.widget.KGViewGroup;

import org.json.JSONObject;

public class JsonViewGroup extends KGViewGroup {
    public JsonViewGroup(Activity context) {
        super(context);
    }

    public void bindJson(JSONObject object) {
    }

    public void setOnClick(View.OnClickListener listener){

    }
}
