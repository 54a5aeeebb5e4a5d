/*
 * Lifecycle states of a queued operation and the moves between them that canTransitionTo allows.
 */
package com.gardafen.members.sdk.utils.operations

enum class OperationStatus {
    READY,
    NOT_READY,
    EXECUTING,
    SUCCESS,
    FAILED,
    CANCELLED;

    fun canTransitionTo(next: OperationStatus): Boolean = when (this) {
        // Only READY can start EXECUTING, and a finished state allows no further move.
        READY -> next == NOT_READY || next == EXECUTING
        NOT_READY -> next == NOT_READY || next == READY
        EXECUTING -> next.isCompletionState()
        else -> false
    }

    fun isCompletionState(): Boolean = this == SUCCESS || this == FAILED || this == CANCELLED
}
