/*
 * Forwards duration, interpolator, listeners and start to one platform Animator, turning each
 * platform listener event into the matching no-argument AnimatorListener call.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.view.animation.Interpolator;

/**
 * Stand-in for io.codetail CircularReveal 1.x (not served here): the reveal animator that
 * ViewAnimationUtils.createCircularReveal returns, running the platform's reveal Animator. Only
 * the members the app calls.
 */
public class SupportAnimator {

    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    private final Animator mAnimator;

    SupportAnimator(Animator animator) {
        mAnimator = animator;
    }

    public void setDuration(int duration) {
        mAnimator.setDuration(duration);
    }

    public void setInterpolator(Interpolator interpolator) {
        mAnimator.setInterpolator(interpolator);
    }

    public void addListener(final AnimatorListener listener) {
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }

    public void start() {
        mAnimator.start();
    }
}
