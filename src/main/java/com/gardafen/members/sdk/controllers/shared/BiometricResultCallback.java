/*
 * Adapts the biometrics result interface to a controller: each result, with its success flag and
 * code, goes unchanged to the wrapped controller's onBiometricResult.
 */
package com.gardafen.members.sdk.controllers.shared;

import com.gardafen.members.sdk.utils.biometrics.IGardafenBiometrics;

public final class BiometricResultCallback implements IGardafenBiometrics.BiometricsResult {
    public final BaseViewController controller;

    public BiometricResultCallback(BaseViewController controller) {
        this.controller = controller;
    }

    @Override
    public final void onResult(boolean success, int code) {
        this.controller.onBiometricResult(success, code);
    }
}
