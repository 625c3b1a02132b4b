package com.lorlabex.privacy.impl.view;

/**
 * Same as GlobalExitAppPopView, but with the two button images swapped.
 */
public class KR_ExitAppPopView extends GlobalExitAppPopView {

    @Override
    protected String getFirstBtnBackground() {
        return "android_asset://sdk-privacy-policy/sdk__pop_btn_3.png";
    }

    @Override
    protected String getSecondBtnBackground() {
        return "android_asset://sdk-privacy-policy/sdk__pop_btn_1.png";
    }
}
