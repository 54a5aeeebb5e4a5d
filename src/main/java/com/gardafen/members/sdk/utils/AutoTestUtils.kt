package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import kotlin.jvm.JvmStatic

/**
 * Utilities class to extend UI elements that should be used only in automation testing.
 * All the elements defined in this class will NOT be visible during regular use.
 */
internal object AutoTestUtils {

    /**
     * All three methods accept a controller and position but add nothing, so callers can invoke
     * them unconditionally without affecting the screen.
     */
    @JvmStatic
    fun addSwitchServerButton(
        @Suppress("UNUSED_PARAMETER") vc: BaseViewController,
        @Suppress("UNUSED_PARAMETER") pos: Int
    ) {
        // no op
    }

    @JvmStatic
    fun addAppVersionView(
        @Suppress("UNUSED_PARAMETER") vc: BaseViewController,
        @Suppress("UNUSED_PARAMETER") pos: Int
    ) {
        // no op
    }

    @JvmStatic
    fun addEnvironmentInfoView(
        @Suppress("UNUSED_PARAMETER") vc: BaseViewController,
        @Suppress("UNUSED_PARAMETER") pos: Int
    ) {
        // no op
    }
}
