package com.gardafen.members.sdk.utils.operations

@Suppress("unused", "ktlint:standard:function-naming")
abstract class Operation : Comparable<Operation> {

    // Priority to be applied for Queue sorting.
    open val priority: Priority = Priority.NORMAL

    // A flag to determine whether the operation should be enqueued
    // onto an async processor.
    open val async: Boolean = false

    // The Operations that this Operation is dependent on, with the status each must reach.
    // All must be completed prior to this Operation's execution.
    internal val dependencies = mutableMapOf<Operation, OperationStatus>()

    // The status of the operation. Changes as the operation goes
    // into different states.
    var status = OperationStatus.READY
        private set

    // A list of Listeners wanting to be informed of status updates
    // in the operation.
    private val statusListeners = mutableListOf<StatusListener>()

    // An operation queue that it is linked to, if any. Notified when this operation becomes ready.
    private var operationQueue: OperationQueue? = null

    /**
     * Behavior contract for implementers.
     * Implement this method for synchronous work run.
     *
     * To execute an async flavour, see [workAsync] instead.
     *
     * @see OperationQueue
     * @see [com.gardafen.members.sdk.utils.operations.OperationQueue.add]
     */
    protected open fun work(): OperationStatus {
        // run() calls work and runAsync() calls workAsync. A subclass must override whichever
        // matches how it is run, or this throws.
        throw UnsupportedOperationException("method not defined")
    }

    /**
     * Behavior contract for implementers.
     * Implement this method for asynchronous work run.
     *
     * Prefer implementing this method if the work depends on awaiting a return.
     *
     * To execute the synchronous flavour, see [work] instead.
     *
     * @see OperationQueue
     * @see [com.gardafen.members.sdk.utils.operations.OperationQueue.add]
     */
    protected open suspend fun workAsync(): OperationStatus {
        throw UnsupportedOperationException("method not defined")
    }

    /**
     * Runs the Operation synchronously.
     *
     * [Do not re-implement][workAsync] if opting for synchronous work.
     */
    fun run() {
        preExecute()
        // work starts only after the status is EXECUTING and listeners have been notified.
        setStatus(work())
        postExecute()
    }

    /**
     * Runs the Operation asynchronously.
     *
     * [Do not re-implement][work] if opting for asynchronous work.
     */
    suspend fun runAsync() {
        preExecute()
        setStatus(workAsync())
        postExecute()
    }

    /**
     * Declares another [Operation] dependency on the current one.
     * This dependency enforces that this operation will not execute
     * until the given dependency has finished.
     * @param [desiredStatus] status that [this] operation is only allowed to execute [with][dependency]
     */
    fun addDependency(dependency: Operation, desiredStatus: OperationStatus = OperationStatus.SUCCESS) {
        // If the dependency already has the desired status, nothing is recorded and this
        // operation's status is left unchanged.
        if (dependency.status != desiredStatus) {
            dependencies[dependency] = desiredStatus
            // Subject to canTransitionTo, so this throws if the current status cannot move to
            // NOT_READY.
            setStatus(OperationStatus.NOT_READY)
            dependency.addListener(
                object : StatusListener {
                    override fun onStatusUpdate(status: OperationStatus) {
                        // Reacts only to the exact desired status. If the dependency finishes with
                        // any other status, this operation stays NOT_READY.
                        if (status == desiredStatus) {
                            dependency.removeListener(this)
                            this@Operation.dependencies.remove(dependency)
                            this@Operation.checkReady()
                        }
                    }
                }
            )
        }
    }

    fun addListener(listener: StatusListener) {
        statusListeners.add(listener)
    }

    fun removeListener(listener: StatusListener) {
        statusListeners.remove(listener)
    }

    fun linkToQueue(queue: OperationQueue) {
        operationQueue = queue
    }

    /**
     * Check if the operational requirements are met where it can be
     * operable.  Upon this operation changing to ready, the linked
     * queue is notified.
     */
    internal fun checkReady() {
        // Becomes READY only from NOT_READY and only once every recorded dependency has been
        // removed.
        if (status == OperationStatus.NOT_READY && dependencies.isEmpty()) {
            setStatus(OperationStatus.READY)
            // The queue is told only on this transition, not when an operation starts as READY.
            operationQueue?.operationReadied()
        }
    }

    private fun setStatus(newStatus: OperationStatus) {
        if (!status.canTransitionTo(newStatus)) {
            throw IllegalStateException("Illegal operation status transition from ${status} to ${newStatus}")
        }

        status = newStatus
        // Listeners see the status after it has been assigned.
        notifyListeners(newStatus)
    }

    private fun preExecute() {
        setStatus(OperationStatus.EXECUTING)
    }

    private fun postExecute() {
        // work or workAsync must return a completion status, otherwise this throws.
        if (!status.isCompletionState()) {
            throw IllegalStateException("Operation completed with status $status instead of completion status.")
        }
    }

    private fun notifyListeners(status: OperationStatus) {
        statusListeners.toList().forEach {
            it.onStatusUpdate(status)
        }
    }

    /**
     * A higher priority gives a larger result; for example, HIGH against NORMAL gives 7 - 5 = 2.
     * Distinct operations with equal priority return -1, never 0, so sorted collections never
     * treat them as equal.
     */
    final override fun compareTo(other: Operation): Int {
        return when {
            this === other -> {
                0
            }
            priority != other.priority -> {
                priority.value - other.priority.value
            }
            else -> {
                -1
            }
        }
    }

    interface StatusListener {
        fun onStatusUpdate(status: OperationStatus)
    }

    enum class Priority(val value: Int) {
        HIGHEST(10),
        HIGH(7),
        NORMAL(5),
        LOW(2),
        LOWEST(0)
    }
}
