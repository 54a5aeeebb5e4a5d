package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.controllers.shared.BaseViewController

/**
 * The list of message rooms, with an inbox tab. Coming back from a follow-up room selects the
 * inbox tab: the field named [INBOX_TAB_FIELD] runs its action.
 */
open class MessageCenterListViewController : BaseViewController() {

    fun selectVPCInboxTab() {
        val tab = screenData?.fieldForFieldName(INBOX_TAB_FIELD) ?: return
        handleAction(tab.action, tab)
    }

    companion object {
        const val NAME = "MessageCenterListViewController"
        const val INBOX_TAB_FIELD = "inbox_tab"
    }
}
