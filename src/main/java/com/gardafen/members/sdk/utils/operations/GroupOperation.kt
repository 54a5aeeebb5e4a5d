/*
 * Runs a batch of child operations as one operation and folds their outcomes into a single status.
 * Both the synchronous and suspending entry points fill an OperationQueue from provideOperations,
 * run it, and then inspect the statuses of every operation recorded so far.
 */
package com.gardafen.members.sdk.utils.operations

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope

abstract class GroupOperation : Operation() {
    private val operations = mutableListOf<Operation>()

    /**
     * Passed to the queue that runs the children, and subclasses may override it.
     */
    protected open val dispatcher: CoroutineDispatcher = Dispatchers.Default

    /**
     * Behavior contract for implementers.
     * Provides the operations to be run as a group.
     */
    protected abstract fun provideOperations(): List<Operation>

    final override fun work(): OperationStatus {
        runOperations()
        return checkResults()
    }

    final override suspend fun workAsync(): OperationStatus {
        // coroutineScope returns only after all coroutines launched in it have finished, so
        // checkResults sees final statuses.
        coroutineScope {
            runOperations(this)
        }
        return checkResults()
    }

    private fun runOperations(scope: CoroutineScope? = null) {
        OperationQueue(false, scope, dispatcher).apply {
            // provideOperations is called again on every run.
            provideOperations().forEach {
                operations.add(it)
                add(it)
            }

            runQueue()
        }
    }

    /**
     * The first recorded operation in list order that is FAILED or CANCELLED decides the result,
     * so [SUCCESS, CANCELLED, FAILED] yields CANCELLED. An empty list yields SUCCESS.
     */
    private fun checkResults(): OperationStatus =
        operations.firstNotNullOfOrNull { operation ->
            if (operation.status == OperationStatus.FAILED)
                OperationStatus.FAILED
            else if (operation.status == OperationStatus.CANCELLED)
                OperationStatus.CANCELLED
            else {
                null
            }
        } ?: OperationStatus.SUCCESS
}
