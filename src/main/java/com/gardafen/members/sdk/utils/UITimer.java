package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.view.View;

import com.gardafen.members.sdk.views.CallToActionButton;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

// For disabling or toggling colors for certain events
// Use: UITimer u = new UITimer(yourView, JSONObject);
public class UITimer {

    enum TriggerType {
        COLOR,
        ENABLE,
        ENABLE_WITH_COLOR
    }

    private View view;
    private TriggerType triggerType = TriggerType.ENABLE;
    private int enableColor;
    private Handler handler = new Handler();

    public UITimer(View view, JSONObject spec) {
        this.view = view;

        // set trigger type if not enable
        String triggerType = spec.optString("trigger_type");
        // An empty or missing trigger_type keeps ENABLE; unrecognised values also map to ENABLE.
        if (!triggerType.isEmpty()) {
            setTriggerType(triggerType);
        }

        // set color if needed
        if (this.triggerType == TriggerType.COLOR || this.triggerType == TriggerType.ENABLE_WITH_COLOR) {
            // enableColor is only read for the colour trigger types; otherwise it keeps its
            // default of 0.
            String colorString = spec.optString("color");
            this.enableColor = ColorUtils.colorForColorString(view.getContext(), colorString);
        }

        // do the diff between the timestamp and now to get the seconds left
        Integer secondsDiff = getSecondsDiff(spec);
        if(secondsDiff == null) return;

        // disable the view until the timestamp is reached
        Logger.TDLogI(this, "secondsDiff: " + secondsDiff);
        // A positive difference means the enable time is still in the future.
        if (secondsDiff > 0) {
            if (this.triggerType == TriggerType.ENABLE || this.triggerType == TriggerType.ENABLE_WITH_COLOR) {
                view.setEnabled(false);
            }
            setEnableTimer(secondsDiff);
        }

        // timestamp already reached, set the color now
        else if (this.triggerType == TriggerType.COLOR || this.triggerType == TriggerType.ENABLE_WITH_COLOR) {
            setEnableColor();
        }
    }

    private void setTriggerType(String triggerType) {
        if (triggerType.equals("enable_with_color_change")) {
            this.triggerType = TriggerType.ENABLE_WITH_COLOR;
        }
        else if (triggerType.equals("color_change")) {
            this.triggerType = TriggerType.COLOR;
        }
        else {
            this.triggerType = TriggerType.ENABLE;
        }
    }

    private void setEnableTimer(int secondsDiff) {
        // If trying to set a timer for more than 1 hour, don't allow
        if (secondsDiff > 3600) {
            return;
        }

        // start counting for the seconds left and then re-enable
        Logger.TDLogI(this, "setting enable timer for " + secondsDiff + " seconds");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer fires on its own background thread, so view changes are posted to the
                // Handler, which is bound to the thread that built this object; construct UITimer
                // on the UI thread.
                handler.post(() -> {
                    if (triggerType == TriggerType.ENABLE) {
                        view.setEnabled(true);
                    } else if (triggerType == TriggerType.COLOR) {
                        setEnableColor();
                    }
                    // enable + color
                    else if(triggerType == TriggerType.ENABLE_WITH_COLOR) {
                        view.setEnabled(true);
                        setEnableColor();
                    }
                });
            }
        };
        Timer timer = new Timer();
        // Delay in milliseconds, e.g. 90 seconds becomes 90000; the 3600 cap keeps the int product
        // small.
        timer.schedule(timerTask, secondsDiff * 1000);
    }

    private void setEnableColor() {
        if(view instanceof CallToActionButton) {
            ((CallToActionButton)view).changeBackgroundColor(enableColor);
        }
        else {
            view.setBackgroundColor(enableColor);
        }
    }

    private Integer getSecondsDiff(JSONObject spec) {
        // -- parse the enable timestamp (time when it gets enabled)
        String timestamp = spec.optString("enable_timestamp");

        // -- get the current datetime
        DateTime currentTimeDate = new DateTime( System.currentTimeMillis());

        // -- datetime diff to get the time left
        int secondsDiff = 0;
        try {
            // Expects the pattern with a numeric zone offset; a timestamp already passed gives
            // zero or a negative count.
            secondsDiff = Seconds.secondsBetween(currentTimeDate,
                    DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").parseDateTime(timestamp)).getSeconds();
        }catch(Exception e) {
            Logger.TDLogE(this, "error parsing input values: " + e.getMessage());
            // Null tells the constructor to leave the view untouched, also when enable_timestamp
            // is absent.
            return null;
        }

        return secondsDiff;
    }

}
