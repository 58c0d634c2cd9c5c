package ru.torronor.torronor.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Short view animations. An "in" animation makes the view VISIBLE as it starts, an "out"
 * animation hides it (GONE) at its end. Once an animation has finished, the view's
 * getAnimation() is null again: ChatActivity takes a non-null one as still running.
 */
public class MyAnimationUtils {

    /**
     * Comes in from the left.
     */
    public static void animateInLeft(Context context, View view) {
        animateIn(context, view, slide(-1f, 0f, 0f, 0f));
    }

    /**
     * Comes in from the right.
     */
    public static void animateInRight(Context context, View view) {
        animateIn(context, view, slide(1f, 0f, 0f, 0f));
    }

    /**
     * Comes up from the bottom.
     */
    public static void animateInBottom(Context context, View view) {
        animateIn(context, view, slide(0f, 0f, 1f, 0f));
    }

    /**
     * Leaves to the right.
     */
    public static void animateOutRight(Context context, View view) {
        start(context, view, slide(0f, 1f, 0f, 0f), true);
    }

    /**
     * Grows from nothing to its size, around its centre.
     */
    public static void animateGrowUp(Context context, View view) {
        animateIn(context, view, new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
    }

    private static Animation slide(float fromX, float toX, float fromY, float toY) {
        return new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    }

    private static void animateIn(Context context, View view, Animation animation) {
        view.setVisibility(View.VISIBLE);
        start(context, view, animation, false);
    }

    private static void start(Context context, final View view, Animation animation, final boolean hideAtEnd) {
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hideAtEnd) {
                    view.setVisibility(View.GONE);
                }
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
