package com.gardafen.members.sdk.utils.operations

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs its operations, the highest priority first, each once it is READY. An operation held back
 * by dependencies stays queued until [Operation.checkReady] tells the queue it is ready.
 * With a [scope], each operation runs in a coroutine on [dispatcher]; without one, on the caller's thread.
 */
class OperationQueue(
    private val autoStart: Boolean,
    private val scope: CoroutineScope?,
    private val dispatcher: CoroutineDispatcher
) {
    private val queued = mutableListOf<Operation>()
    private var started = false

    fun add(operation: Operation) {
        operation.linkToQueue(this)
        synchronized(queued) { queued.add(operation) }
        if (autoStart) runQueue()
    }

    fun runQueue() {
        started = true
        runReadyOperations()
    }

    fun operationReadied() {
        if (started) runReadyOperations()
    }

    private fun runReadyOperations() {
        while (true) {
            val next = synchronized(queued) {
                queued.filter { it.status == OperationStatus.READY }.maxOrNull()?.also { queued.remove(it) }
            } ?: return
            execute(next)
        }
    }

    private fun execute(operation: Operation) {
        when {
            scope != null -> scope.launch(dispatcher) { operation.runAsync() }
            operation.async -> runBlocking { operation.runAsync() }
            else -> operation.run()
        }
    }
}
