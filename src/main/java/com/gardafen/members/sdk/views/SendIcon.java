package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;

/**
 * The button of a chat prompt: a microphone while there is no text (it then starts speech input),
 * else an arrow that sends the text. While listening, the microphone grows with the loudness of
 * the voice and a shade circle shows behind it.
 */
@SuppressLint("ViewConstructor")
public class SendIcon extends View
{
    /** The loudness (dB) a speech recognizer reports that makes the microphone largest. */
    private static final float MAX_RMS = 10f;
    private static final int ICON_COLOR = 0xFF005C95;

    private final BaseChatViewController chatVC;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    private boolean micMode;
    private float micScale = 1f;
    private int shadeAlpha;

    public SendIcon(MainActivity mainAct, BaseChatViewController chatVC)
    {
        super(mainAct);
        this.chatVC = chatVC;
        paint.setColor(ICON_COLOR);
        shadePaint.setColor(ICON_COLOR);
        setClickable(true);
        setFocusable(true);
    }

    public void setMicMode(boolean micMode)
    {
        this.micMode = micMode;
        setContentDescription(micMode ? "Speak a message" : "Send");
        invalidate();
    }

    public boolean isInMicMode()
    {
        return micMode;
    }

    /** Grows the microphone with the loudness [rms] (dB) of the voice. */
    public void setMicScale(float rms)
    {
        float level = Math.max(0f, Math.min(rms, MAX_RMS)) / MAX_RMS;
        micScale = 1f + 0.4f * level;
        invalidate();
    }

    public void resetMicScale()
    {
        micScale = 1f;
        invalidate();
    }

    /** The opacity (0-255) of the shade circle behind the icon. */
    public void setShadeAlpha(int alpha)
    {
        shadeAlpha = Math.max(0, Math.min(alpha, 255));
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        paint.setColor(enabled ? ICON_COLOR : Color.LTGRAY);
        invalidate();
    }

    /** A hidden icon (the prompt shows a custom send button) takes no taps, not even forwarded ones. */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return getVisibility() == VISIBLE && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (radius <= 0)
            return;
        if (shadeAlpha > 0)
        {
            shadePaint.setAlpha(shadeAlpha);
            canvas.drawCircle(cx, cy, radius, shadePaint);
        }
        if (micMode)
        {
            float w = radius * 0.5f * micScale;
            float h = radius * 0.9f * micScale;
            rect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            canvas.drawRoundRect(rect, w / 2, w / 2, paint);
        }
        else
        {
            path.reset();
            path.moveTo(cx - radius * 0.6f, cy - radius * 0.6f);
            path.lineTo(cx + radius * 0.7f, cy);
            path.lineTo(cx - radius * 0.6f, cy + radius * 0.6f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
