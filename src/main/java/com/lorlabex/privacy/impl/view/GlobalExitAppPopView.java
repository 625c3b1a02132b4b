/*
 * Exit-app variant of the local privacy popup that enlarges the message text and replaces any
 * button background passed in with a fixed asset from one of two overridable getters.
 */
package com.lorlabex.privacy.impl.view;

import android.util.TypedValue;

import com.lorlabex.common.view.KGHintView;

public class GlobalExitAppPopView extends KGLocalPrivacyPopView {

    @Override
    protected void initView() {
        super.initView();
        // A later setMessageGravity call resets this size to 18 or 22 scaled units.
        tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(22f));
    }

    protected String getFirstBtnBackground() {
        return "android_asset://sdk-privacy-policy/sdk__pop_btn_1.png";
    }

    protected String getSecondBtnBackground() {
        return "android_asset://sdk-privacy-policy/sdk__pop_btn_3.png";
    }

    /**
     * The res argument is ignored, so subclasses change buttons by overriding the getters; the
     * fixed path passes through the parent's folder rewrite unchanged.
     */
    @Override
    public KGHintView setFirstBtnBackground(String res) {
        return super.setFirstBtnBackground(getFirstBtnBackground());
    }

    @Override
    public KGHintView setSecondBtnBackground(String res) {
        return super.setSecondBtnBackground(getSecondBtnBackground());
    }
}
