package io.codetail.animation;

import android.view.View;

/**
 * Stand-in for io.codetail CircularReveal 1.x (not served here): circular reveal of a view, made
 * with the platform's android.view.ViewAnimationUtils (API 21+). Only the members the app calls.
 */
public class ViewAnimationUtils {

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY, startRadius, endRadius));
    }
}
