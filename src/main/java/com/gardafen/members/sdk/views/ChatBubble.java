package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.MessageRoomTimeKt;
import com.gardafen.members.sdk.utils.accessibility.message.MessageBubbleAccessibilityDelegate;
import com.gardafen.members.sdk.utils.imageloader.OnFailListener;

/**
 * A chat message: the sender's avatar beside a rounded bubble with the text, and a line with the
 * time under the bubble. A field with the option TDFieldOptionRight (the user's own messages) is
 * drawn on the right, the avatar at the far right.
 *
 * Subclasses set what the constructor needs in {@link #setChildProperties()}, which runs before
 * any colour or timestamp getter, and may add views to {@link #bubbleContainer} under the text.
 */
@SuppressLint("ViewConstructor")
public class ChatBubble extends RelativeLayout implements FieldValueHandler
{
    private static final int ICON_SIZE_DP = 32;
    private static final int ICON_MARGIN_DP = 4;
    private static final int BUBBLE_RADIUS_DP = 16;
    private static final int BUBBLE_PADDING_DP = 12;
    private static final int BUBBLE_MAX_WIDTH_DP = 260;

    protected final MainActivity mainAct;
    protected final BaseViewController controller;
    protected Field field;
    protected final boolean isRightAligned;

    protected WebImageView icon;
    protected RelativeLayout.LayoutParams iconLayoutParams;
    protected LinearLayout bubbleContainer;
    public TextView label;
    protected LinearLayout.LayoutParams labelLayoutParams;
    protected TextView timeStampLabel;
    protected RelativeLayout.LayoutParams timestampLabelLayoutParams;
    protected MessageBubbleAccessibilityDelegate messageBubbleAccessibilityDelegate;

    public ChatBubble(MainActivity mainAct, Field field, BaseViewController controller)
    {
        super(mainAct);
        this.mainAct = mainAct;
        this.controller = controller;
        this.field = field;
        this.isRightAligned = field.params.contains("TDFieldOptionRight");
        field.view = this;

        setChildProperties();

        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int margin = dp(16);
        setPadding(margin, 0, margin, 0);

        createIcon();
        createBubble();
        createTimestampLabel();

        messageBubbleAccessibilityDelegate = new MessageBubbleAccessibilityDelegate(
                label, timeStampLabel.getText() != null ? timeStampLabel.getText().toString() : null);
        ViewCompat.setAccessibilityDelegate(bubbleContainer, messageBubbleAccessibilityDelegate);
    }

    /** Runs in the constructor before the child views are made; subclasses read the field here. */
    protected void setChildProperties()
    {
    }

    private void createIcon()
    {
        icon = new WebImageView(getContext(), (AttributeSet) null);
        icon.setId(View.generateViewId());
        iconLayoutParams = new RelativeLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
        iconLayoutParams.addRule(isRightAligned ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
        icon.setLayoutParams(iconLayoutParams);
        addView(icon);
    }

    private void createBubble()
    {
        bubbleContainer = new LinearLayout(getContext());
        bubbleContainer.setId(View.generateViewId());
        bubbleContainer.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(BUBBLE_PADDING_DP);
        bubbleContainer.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(BUBBLE_RADIUS_DP));
        background.setColor(getBubbleColor());
        bubbleContainer.setBackground(background);

        RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bubbleParams.addRule(isRightAligned ? RelativeLayout.START_OF : RelativeLayout.END_OF, icon.getId());
        bubbleParams.setMarginStart(dp(8));
        bubbleParams.setMarginEnd(dp(8));
        bubbleContainer.setLayoutParams(bubbleParams);

        // The avatar sits at the bottom of the bubble.
        iconLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, bubbleContainer.getId());

        label = new TDTextView(getContext(), null);
        label.setTextColor(getTextColor());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setMaxWidth(dp(BUBBLE_MAX_WIDTH_DP));
        String text = field.text != null && !field.text.isEmpty() ? field.text : field.title;
        label.setText(text);
        label.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        labelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(labelLayoutParams);
        bubbleContainer.addView(label);

        addView(bubbleContainer);
    }

    private void createTimestampLabel()
    {
        timeStampLabel = new TextView(getContext());
        timeStampLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeStampLabel.setTextColor(getTimestampTextColor());
        Object timestamp = Misc.fieldDataObject(field, getTimestampKey());
        String formatted = timestamp instanceof String
                ? MessageRoomTimeKt.formatTimeForMessageRoom((String) timestamp, getTimestampPattern()) : null;
        timeStampLabel.setText(formatted);

        timestampLabelLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timestampLabelLayoutParams.addRule(RelativeLayout.BELOW, bubbleContainer.getId());
        timestampLabelLayoutParams.addRule(isRightAligned ? RelativeLayout.ALIGN_END : RelativeLayout.ALIGN_START,
                bubbleContainer.getId());
        timestampLabelLayoutParams.topMargin = getTimestampLabelMarginTop();
        timestampLabelLayoutParams.bottomMargin = getTimestampLabelMarginBottom();
        timestampLabelLayoutParams.setMarginStart(getTimestampLabelMargin());
        timestampLabelLayoutParams.setMarginEnd(getTimestampLabelMargin());
        timeStampLabel.setLayoutParams(timestampLabelLayoutParams);
        addView(timeStampLabel);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // The avatar's bottom (and that of any view laid out with the avatar's params, like the
        // initials) follows the bubble's frame bottom, as subclasses measure it.
        int frameBottom = bubbleContainer.getTop() + Math.round(getBubbleFrameBottom());
        int target = Math.min(frameBottom, bubbleContainer.getBottom()) - iconLayoutParams.bottomMargin;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getLayoutParams() == iconLayoutParams && child.getBottom() != target && target > child.getHeight())
                child.offsetTopAndBottom(target - child.getBottom());
        }
    }

    /** Loads the avatar from a URL; the listener hears of a failure. */
    public void loadImage(String url, @Nullable OnFailListener onFailListener, boolean isPublic)
    {
        icon.loadImageWithUrl(url, onFailListener, isPublic);
    }

    /** Fades the bubble in; the callback runs when it is fully shown. */
    public void show(@Nullable Runnable onShown)
    {
        setAlpha(0f);
        animate().alpha(1f).setDuration(250L).withEndAction(() ->
        {
            if (onShown != null)
                onShown.run();
        }).start();
    }

    /** The space kept under the avatar. */
    public static int getIconMargin()
    {
        return Math.round(ICON_MARGIN_DP * ApiInstance.density);
    }

    /** The key of the field data value with the message time. */
    protected String getTimestampKey()
    {
        return "timestamp";
    }

    /** The key of the field data value with the colour of the time line. */
    protected String getTimestampColorKey()
    {
        return "timestamp_color";
    }

    /** How the message time is written in the field data. */
    protected String getTimestampPattern()
    {
        return "yyyy-MM-dd'T'HH:mm:ssZ";
    }

    /** The bottom of the bubble's frame, from the bubble's top, in pixels. */
    protected float getBubbleFrameBottom()
    {
        return bubbleContainer.getHeight();
    }

    protected int getTimestampLabelMargin()
    {
        return dp(4);
    }

    protected int getTimestampLabelMarginBottom()
    {
        return dp(4);
    }

    protected int getTimestampLabelMarginTop()
    {
        return dp(4);
    }

    @ColorInt
    protected int getBubbleColor()
    {
        return isRightAligned
                ? ContextCompat.getColor(getContext(), R.color.messaging_user_bubble)
                : ContextCompat.getColor(getContext(), R.color.messageCellGrayColor);
    }

    @ColorInt
    protected int getTextColor()
    {
        return isRightAligned ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.messaging_black);
    }

    @ColorInt
    protected int getTimestampTextColor()
    {
        Object color = Misc.fieldDataObject(field, getTimestampColorKey());
        if (color instanceof String)
            return ColorUtils.colorForColorString(getContext(), (String) color);
        return ContextCompat.getColor(getContext(), R.color.messaging_gray);
    }

    protected int dp(int value)
    {
        return Math.round(value * ApiInstance.density);
    }

    @Override
    public Field getField()
    {
        return field;
    }

    @Override
    public Object getFieldValue()
    {
        return null;
    }

    @Override
    public void setFieldValue(Object value)
    {
    }

    @Override
    public void conditionalFieldAction()
    {
    }

    @Override
    public void onConfigurationChanged()
    {
    }

    @Override
    public int getBottomMargin()
    {
        return 0;
    }
}
