/*
 * Constructing the view starts an endless animation that swings the given SendIcon's shade opacity
 * from 40 up to 160 and back, each way taking 600 ms. stopShadeAlphaAnim ends it and leaves the
 * shade fully transparent, and no later update can set it again.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

/**
 * Shown over the prompt's button while speech input listens: it pulses the shade behind the
 * microphone until {@link #stopShadeAlphaAnim()}.
 */
@SuppressLint("ViewConstructor")
public class MicIndicator extends View
{
    private final SendIcon sendIcon;
    private ValueAnimator shadeAnimator;

    public MicIndicator(MainActivity mainAct, SendIcon sendIcon)
    {
        super(mainAct);
        this.sendIcon = sendIcon;
        setContentDescription("Listening");
        shadeAnimator = ValueAnimator.ofInt(40, 160);
        shadeAnimator.setDuration(600);
        shadeAnimator.setRepeatMode(ValueAnimator.REVERSE);
        shadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shadeAnimator.addUpdateListener(animation -> sendIcon.setShadeAlpha((int) animation.getAnimatedValue()));
        shadeAnimator.start();
    }

    public void stopShadeAlphaAnim()
    {
        // A second call finds the animator already null, skips the cancel and only clears the
        // shade again.
        if (shadeAnimator != null)
        {
            shadeAnimator.cancel();
            shadeAnimator = null;
        }
        sendIcon.setShadeAlpha(0);
    }
}
