package com.gardafen.members.sdk.utils.biometrics;

/**
 * Biometric sign-in of the member.
 */
public interface IGardafenBiometrics {

    /** Told how a biometric prompt ended: success, and the code the prompt gave. */
    interface BiometricsResult {
        void onResult(boolean success, int code);
    }
}
