/*
 * Wraps a deferred action as a no-argument Kotlin function: calling invoke hands the stored
 * action, field and button flag to the controller's handleActionDeferred and returns null.
 */
package com.gardafen.members.sdk.controllers.shared;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;

import kotlin.jvm.functions.Function0;

public final class HandleActionCallback implements Function0 {
    public final BaseViewController controller;
    public final Action action;
    public final Field field;
    public final boolean isButton;

    public HandleActionCallback(BaseViewController controller, Action action, Field field, boolean isButton) {
        this.controller = controller;
        this.action = action;
        this.field = field;
        this.isButton = isButton;
    }

    @Override
    public final Object invoke() {
        this.controller.handleActionDeferred(this.action, this.field, this.isButton);
        // Function0 needs an Object result, and this call has no value to give back.
        return null;
    }
}
