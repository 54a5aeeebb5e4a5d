package com.gardafen.members.sdk;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.appcompat.app.AppCompatActivity;

import com.gardafen.members.sdk.controllers.shared.NavigationController;

/**
 * The activity the SDK's screens live in: the main-thread handler, the container of the screens
 * and their navigation controller, the error banner and the option dialog a field may open.
 */
public abstract class ActivityBase extends AppCompatActivity {

    /** Runs work on the main thread. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** The option dialog a field has open, if any. */
    public Dialog optionsDialog;

    /** Holds the screens (the root navigation controller's views). */
    public ViewGroup mainLayoutContainer;

    public NavigationController navigationController;

    /** The view that had accessibility focus before an overlay took it. */
    protected View lastFocusedView;

    public Handler getHandler() {
        return handler;
    }

    /** A dimension resource in whole pixels. */
    public int pixDimen(@DimenRes int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Shows the message in the error banner at the top of the activity until the banner is tapped
     * or hideError is called. Nothing shows for an empty message.
     */
    public void showError(String message) {
        TextView errorView = findViewById(R.id.gardafen_error_view);
        if (errorView == null || message == null || message.isEmpty()) {
            return;
        }
        errorView.setText(message);
        errorView.setOnClickListener(v -> hideError());
        errorView.setVisibility(View.VISIBLE);
        errorView.bringToFront();
        errorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    public void hideError() {
        View errorView = findViewById(R.id.gardafen_error_view);
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /** Remembers the focused view, so focus can go back to it when an overlay closes. */
    public void saveAccessibilityFocusView() {
        lastFocusedView = getCurrentFocus();
    }

    /** Forgets the remembered focused view. */
    public void clearLastFocusedView() {
        lastFocusedView = null;
    }

    /** Gives focus back to the remembered view, if any, and forgets it. */
    protected void restoreLastFocusedView() {
        if (lastFocusedView != null && lastFocusedView.isAttachedToWindow()) {
            lastFocusedView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
        lastFocusedView = null;
    }
}
