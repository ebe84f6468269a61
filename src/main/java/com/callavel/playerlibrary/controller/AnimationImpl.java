package com.callavel.playerlibrary.controller;

import android.view.animation.Animation;

/**
 * Animation listener that does nothing, for listeners that override only the callbacks they need.
 */
public class AnimationImpl implements Animation.AnimationListener {
    /**
     * Every callback stays empty, so a subclass gets no behaviour it did not write.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
