/*
 * Builds the animations shown around gift store items: a repeating property animation that pulses
 * and shakes a view, and looping frame-by-frame AnimationDrawables. Each named effect getter lists
 * its frame drawable names in play order, a shared prefix plus a two-digit suffix counted from 00,
 * and passes them with 100 ms per frame to createFrameAnimation. That method resolves every name
 * through UIUtil.getDrawable against whatever KGTools.getActivity() returns at that moment.
 * createHintAnimation instead loads one animation-list drawable by name. Each frame-effect call
 * builds a new AnimationDrawable and starts nothing, so the caller decides when to start and stop
 * it.
 */
package com.lorlabex.giftstore.anim;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class GiftAnimations {

    // 缩放并左右晃动，无限循环
    public static ObjectAnimator startShakeAnimator(View view, float scaleParam1, float scaleParam2, float rotationParam, long duration) {
        // A null view yields null and no animation, so callers must null-check the result before
        // cancelling it.
        if (view == null) { return null; }

        // Keyframe fractions are shares of one cycle of duration. With duration 2000 ms the scale
        // rises from 1 to scaleParam1 by 150 ms, moves to scaleParam2 by 300 ms, holds there until
        // 450 ms and is back at 1 at 600 ms. X and Y use identical keyframes, so the view scales
        // uniformly.
        final PropertyValuesHolder holderScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.075f, scaleParam1),
                Keyframe.ofFloat(0.15f, scaleParam2),
                Keyframe.ofFloat(0.22500001f, scaleParam2),
                Keyframe.ofFloat(0.3f, 1f));

        final PropertyValuesHolder holderScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.075f, scaleParam1),
                Keyframe.ofFloat(0.15f, scaleParam2),
                Keyframe.ofFloat(0.22500001f, scaleParam2),
                Keyframe.ofFloat(0.3f, 1f));


        // Rotation reaches an alternating extreme every 3% of the cycle, nine in all from 3% to
        // 27% (60 ms apart at 2000 ms), and returns to 0 at 30%. The keyframe at 1f keeps it at 0
        // for the remaining 70%, so each loop ends with a still pause.
        final PropertyValuesHolder holderRotation = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.030000001f, -rotationParam),
                Keyframe.ofFloat(0.060000002f, rotationParam),
                Keyframe.ofFloat(0.09f, -rotationParam),
                Keyframe.ofFloat(0.120000005f, rotationParam),
                Keyframe.ofFloat(0.15f, -rotationParam),
                Keyframe.ofFloat(0.18f, rotationParam),
                Keyframe.ofFloat(0.21000001f, -rotationParam),
                Keyframe.ofFloat(0.24000001f, rotationParam),
                Keyframe.ofFloat(0.27f, -rotationParam),
                Keyframe.ofFloat(0.3f, 0f),
                Keyframe.ofFloat(1f, 0f));

        // All three holders run on one ObjectAnimator, so the scale pulse and the swings share one
        // clock and repeat together.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holderScaleX, holderScaleY, holderRotation);
        animator.setDuration(duration);
        // Linear interpolation keeps keyframe fractions equal to elapsed-time fractions; any other
        // interpolator would move when the pulse and swings happen within the cycle.
        animator.setInterpolator(new LinearInterpolator());
        // With INFINITE the animator keeps running until cancel() or end() is called on the
        // returned object. Rotation is 0 at both ends of a cycle, so the swings restart from rest.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();

        return animator;
    }

    /**
     * The looping glow over a reward that can be claimed now: the animation-list drawable
     * kg_sdk_giftstore__comp, the same effect as the claim button's. Each call gives its own
     * drawable, so the caller starts and stops it alone.
     */
    public static AnimationDrawable createHintAnimation() {
        // A null drawable casts to null, while a drawable of any other type throws
        // ClassCastException, so the named resource must resolve to an AnimationDrawable.
        return (AnimationDrawable) UIUtil.getDrawable(KGTools.getActivity(), "kg_sdk_giftstore__comp");
    }

    /**
     * 等级特效
     */
    public static AnimationDrawable getLevelFrames() {
        // Frame order is list order: lv_00 to lv_14, 15 frames at 100 ms each, so one loop lasts
        // 1500 ms. Adding or removing a name lengthens or shortens the loop by 100 ms.
        List<String> resList = new ArrayList<>();
        resList.add("kg_sdk_giftstore_lv_00");
        resList.add("kg_sdk_giftstore_lv_01");
        resList.add("kg_sdk_giftstore_lv_02");
        resList.add("kg_sdk_giftstore_lv_03");
        resList.add("kg_sdk_giftstore_lv_04");
        resList.add("kg_sdk_giftstore_lv_05");
        resList.add("kg_sdk_giftstore_lv_06");
        resList.add("kg_sdk_giftstore_lv_07");
        resList.add("kg_sdk_giftstore_lv_08");
        resList.add("kg_sdk_giftstore_lv_09");
        resList.add("kg_sdk_giftstore_lv_10");
        resList.add("kg_sdk_giftstore_lv_11");
        resList.add("kg_sdk_giftstore_lv_12");
        resList.add("kg_sdk_giftstore_lv_13");
        resList.add("kg_sdk_giftstore_lv_14");
        return createFrameAnimation(resList, 100);
    }


    /**
     * 创建帧播放动画
     */
    public static AnimationDrawable createFrameAnimation(final List<String> resList,
                                                         final int duration) {
        // A fresh AnimationDrawable is returned even for a null or empty list; it then has no
        // frames and setOneShot is never called on it.
        final AnimationDrawable frame = new AnimationDrawable();
        // The activity is read once, so every frame of one animation is resolved against the same
        // activity.
        final Activity activity = KGTools.getActivity();

        if (null != resList && resList.size() != 0) {
            for (int i = 0; i < resList.size(); i++) {
                // All frames share the duration argument, in milliseconds.
                frame.addFrame(UIUtil.getDrawable(activity, resList.get(i)), duration);
            }
            // Not one-shot: after the last frame the drawable goes back to the first and keeps
            // looping until stop() is called.
            frame.setOneShot(false);
        }

        return frame;
    }

    /**
     * "小蓝"特效
     */
    public static AnimationDrawable getLanFrames() {
        // Same pattern as getLevelFrames with lan_00 to lan_14: 15 frames, 1500 ms per loop.
        List<String> resList = new ArrayList<>();
        resList.add("kg_sdk_giftstore_lan_00");
        resList.add("kg_sdk_giftstore_lan_01");
        resList.add("kg_sdk_giftstore_lan_02");
        resList.add("kg_sdk_giftstore_lan_03");
        resList.add("kg_sdk_giftstore_lan_04");
        resList.add("kg_sdk_giftstore_lan_05");
        resList.add("kg_sdk_giftstore_lan_06");
        resList.add("kg_sdk_giftstore_lan_07");
        resList.add("kg_sdk_giftstore_lan_08");
        resList.add("kg_sdk_giftstore_lan_09");
        resList.add("kg_sdk_giftstore_lan_10");
        resList.add("kg_sdk_giftstore_lan_11");
        resList.add("kg_sdk_giftstore_lan_12");
        resList.add("kg_sdk_giftstore_lan_13");
        resList.add("kg_sdk_giftstore_lan_14");
        return createFrameAnimation(resList, 100);
    }

    /**
     * "小紫"特效
     */
    public static AnimationDrawable getZiFrames() {
        // zi_00 to zi_14: 15 frames, 1500 ms per loop.
        List<String> resList = new ArrayList<>();
        resList.add("kg_sdk_giftstore_zi_00");
        resList.add("kg_sdk_giftstore_zi_01");
        resList.add("kg_sdk_giftstore_zi_02");
        resList.add("kg_sdk_giftstore_zi_03");
        resList.add("kg_sdk_giftstore_zi_04");
        resList.add("kg_sdk_giftstore_zi_05");
        resList.add("kg_sdk_giftstore_zi_06");
        resList.add("kg_sdk_giftstore_zi_07");
        resList.add("kg_sdk_giftstore_zi_08");
        resList.add("kg_sdk_giftstore_zi_09");
        resList.add("kg_sdk_giftstore_zi_10");
        resList.add("kg_sdk_giftstore_zi_11");
        resList.add("kg_sdk_giftstore_zi_12");
        resList.add("kg_sdk_giftstore_zi_13");
        resList.add("kg_sdk_giftstore_zi_14");
        return createFrameAnimation(resList, 100);
    }

    /**
     * "橙1"特效
     */
    public static AnimationDrawable getCheng1Frames() {
        // cheng_1_00 to cheng_1_14: 15 frames, 1500 ms per loop.
        List<String> resList = new ArrayList<>();
        resList.add("kg_sdk_giftstore_cheng_1_00");
        resList.add("kg_sdk_giftstore_cheng_1_01");
        resList.add("kg_sdk_giftstore_cheng_1_02");
        resList.add("kg_sdk_giftstore_cheng_1_03");
        resList.add("kg_sdk_giftstore_cheng_1_04");
        resList.add("kg_sdk_giftstore_cheng_1_05");
        resList.add("kg_sdk_giftstore_cheng_1_06");
        resList.add("kg_sdk_giftstore_cheng_1_07");
        resList.add("kg_sdk_giftstore_cheng_1_08");
        resList.add("kg_sdk_giftstore_cheng_1_09");
        resList.add("kg_sdk_giftstore_cheng_1_10");
        resList.add("kg_sdk_giftstore_cheng_1_11");
        resList.add("kg_sdk_giftstore_cheng_1_12");
        resList.add("kg_sdk_giftstore_cheng_1_13");
        resList.add("kg_sdk_giftstore_cheng_1_14");
        return createFrameAnimation(resList, 100);
    }

    /**
     * "橙2"特效
     */
    public static AnimationDrawable getCheng2Frames() {
        // cheng_2_00 to cheng_2_14: 15 frames, 1500 ms per loop.
        List<String> resList = new ArrayList<>();
        resList.add("kg_sdk_giftstore_cheng_2_00");
        resList.add("kg_sdk_giftstore_cheng_2_01");
        resList.add("kg_sdk_giftstore_cheng_2_02");
        resList.add("kg_sdk_giftstore_cheng_2_03");
        resList.add("kg_sdk_giftstore_cheng_2_04");
        resList.add("kg_sdk_giftstore_cheng_2_05");
        resList.add("kg_sdk_giftstore_cheng_2_06");
        resList.add("kg_sdk_giftstore_cheng_2_07");
        resList.add("kg_sdk_giftstore_cheng_2_08");
        resList.add("kg_sdk_giftstore_cheng_2_09");
        resList.add("kg_sdk_giftstore_cheng_2_10");
        resList.add("kg_sdk_giftstore_cheng_2_11");
        resList.add("kg_sdk_giftstore_cheng_2_12");
        resList.add("kg_sdk_giftstore_cheng_2_13");
        resList.add("kg_sdk_giftstore_cheng_2_14");
        return createFrameAnimation(resList, 100);
    }

    /**
     * "红1"特效
     */
    public static AnimationDrawable getHong1Frames() {
        // hong_1_00 to hong_1_14: 15 frames, 1500 ms per loop.
        List<String> resList = new ArrayList<>();
        resList.add("kg_sdk_giftstore_hong_1_00");
        resList.add("kg_sdk_giftstore_hong_1_01");
        resList.add("kg_sdk_giftstore_hong_1_02");
        resList.add("kg_sdk_giftstore_hong_1_03");
        resList.add("kg_sdk_giftstore_hong_1_04");
        resList.add("kg_sdk_giftstore_hong_1_05");
        resList.add("kg_sdk_giftstore_hong_1_06");
        resList.add("kg_sdk_giftstore_hong_1_07");
        resList.add("kg_sdk_giftstore_hong_1_08");
        resList.add("kg_sdk_giftstore_hong_1_09");
        resList.add("kg_sdk_giftstore_hong_1_10");
        resList.add("kg_sdk_giftstore_hong_1_11");
        resList.add("kg_sdk_giftstore_hong_1_12");
        resList.add("kg_sdk_giftstore_hong_1_13");
        resList.add("kg_sdk_giftstore_hong_1_14");
        return createFrameAnimation(resList, 100);
    }

    /**
     * "红2"特效
     */
    public static AnimationDrawable getHong2Frames() {
        // hong_2_00 to hong_2_14: 15 frames, 1500 ms per loop; getDefaultFrames also returns this
        // sequence.
        List<String> resList = new ArrayList<>();
        resList.add("kg_sdk_giftstore_hong_2_00");
        resList.add("kg_sdk_giftstore_hong_2_01");
        resList.add("kg_sdk_giftstore_hong_2_02");
        resList.add("kg_sdk_giftstore_hong_2_03");
        resList.add("kg_sdk_giftstore_hong_2_04");
        resList.add("kg_sdk_giftstore_hong_2_05");
        resList.add("kg_sdk_giftstore_hong_2_06");
        resList.add("kg_sdk_giftstore_hong_2_07");
        resList.add("kg_sdk_giftstore_hong_2_08");
        resList.add("kg_sdk_giftstore_hong_2_09");
        resList.add("kg_sdk_giftstore_hong_2_10");
        resList.add("kg_sdk_giftstore_hong_2_11");
        resList.add("kg_sdk_giftstore_hong_2_12");
        resList.add("kg_sdk_giftstore_hong_2_13");
        resList.add("kg_sdk_giftstore_hong_2_14");
        return createFrameAnimation(resList, 100);
    }

    /**
     * Builds the hong_2 sequence anew on each call; pointing this at another getter changes the
     * default effect for every caller of getDefaultFrames.
     */
    public static AnimationDrawable getDefaultFrames() {
        return getHong2Frames();
    }

    /**
     * "专属"特效
     */
    public static AnimationDrawable getSpecialFrames() {
        // Unlike the other effects this one has 16 names, special_00 to special_15, so a loop
        // lasts 1600 ms.
        List<String> resList = new ArrayList<>();
        resList.add("kg_sdk_giftstore_special_00");
        resList.add("kg_sdk_giftstore_special_01");
        resList.add("kg_sdk_giftstore_special_02");
        resList.add("kg_sdk_giftstore_special_03");
        resList.add("kg_sdk_giftstore_special_04");
        resList.add("kg_sdk_giftstore_special_05");
        resList.add("kg_sdk_giftstore_special_06");
        resList.add("kg_sdk_giftstore_special_07");
        resList.add("kg_sdk_giftstore_special_08");
        resList.add("kg_sdk_giftstore_special_09");
        resList.add("kg_sdk_giftstore_special_10");
        resList.add("kg_sdk_giftstore_special_11");
        resList.add("kg_sdk_giftstore_special_12");
        resList.add("kg_sdk_giftstore_special_13");
        resList.add("kg_sdk_giftstore_special_14");
        resList.add("kg_sdk_giftstore_special_15");
        return createFrameAnimation(resList, 100);
    }
}
