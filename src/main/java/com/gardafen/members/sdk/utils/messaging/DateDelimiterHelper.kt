package com.gardafen.members.sdk.utils.messaging

import android.widget.LinearLayout
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.isSameDay
import com.gardafen.members.sdk.utils.parseMessageRoomTime
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.MessagingBubble
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The day lines of a message room: one [DateDelimiterView] above the first message of each day,
 * "TODAY" (localized) for today and e.g. "May 1, 2024" before. The room works them out from its
 * messages' times, so the server's own day lines are dropped.
 */
object DateDelimiterHelper {

    private const val DATE_DELIMITER_NAME = "dateDelimiter"

    /** Drops the day-line fields the server sent with the screen. */
    @JvmStatic
    fun removeDateDelimiterFields(screen: Screen) {
        screen.fields.removeAll { it.type == DateDelimiterView.TYPE }
    }

    /**
     * Puts a day line above the first message of each day in [container], and removes the lines
     * that no longer stand above such a message. Messages without a readable time get none.
     */
    @JvmStatic
    fun updateDateDelimiterViews(controller: BaseViewController, container: LinearLayout) {
        for (index in container.childCount - 1 downTo 0) {
            if (container.getChildAt(index) is DateDelimiterView) {
                container.removeViewAt(index)
            }
        }
        var previousDay: Date? = null
        var index = 0
        while (index < container.childCount) {
            val child = container.getChildAt(index)
            val day = (child as? MessagingBubble)?.let { parseMessageRoomTime(it.chatMessage.data.timestamp) }
            if (day != null) {
                if (previousDay == null || !isSameDay(previousDay, day)) {
                    controller.createViewForField(container, index, delimiterField(day))
                    index++
                }
                previousDay = day
            }
            index++
        }
    }

    private fun delimiterField(day: Date): Field = Field().apply {
        name = DATE_DELIMITER_NAME
        type = DateDelimiterView.TYPE
        title = if (isSameDay(day, Date())) {
            ApiInstance.activityHelper.getLocalizedString("TODAY")
        } else {
            SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(day)
        }
        params.add("TDFieldOptionBold")
    }
}
