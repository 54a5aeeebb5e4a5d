/*
 * Checks how GroupOperation runs the operations its provideOperations returns: the group's status
 * is derived from the statuses of its parts, parts run by priority, and a part with a dependency
 * runs only after that dependency succeeds. Each Step appends its label to a shared log when it
 * works, so the log shows which parts ran and in what order.
 */
package com.gardafen.members.sdk.utils.operations

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class OperationsTest {

    /**
     * Always returns the fixed outcome it was given; workAsync delegates to work, so run and
     * runAsync log in the same way.
     */
    private class Step(
        private val log: MutableList<String>,
        private val label: String,
        private val outcome: OperationStatus,
        override val priority: Priority = Priority.NORMAL
    ) : Operation() {
        override fun work(): OperationStatus {
            log.add(label)
            return outcome
        }

        override suspend fun workAsync(): OperationStatus = work()
    }

    /**
     * The parts are fixed when the group is built, so provideOperations returns the same list each
     * time.
     */
    private class Group(private val parts: List<Operation>) : GroupOperation() {
        override fun provideOperations() = parts
    }

    @Test
    fun groupStatusFollowsItsParts() {
        val log = mutableListOf<String>()
        val succeeding = Group(listOf(Step(log, "a", OperationStatus.SUCCESS), Step(log, "b", OperationStatus.SUCCESS)))
        succeeding.run()
        assertEquals(OperationStatus.SUCCESS, succeeding.status)
        // Both parts of the successful group ran.
        assertEquals(2, log.size)

        val failing = Group(listOf(Step(log, "c", OperationStatus.SUCCESS), Step(log, "d", OperationStatus.FAILED)))
        failing.run()
        // A single FAILED part makes the group FAILED, even though the other part succeeded.
        assertEquals(OperationStatus.FAILED, failing.status)

        val cancelled = Group(listOf(Step(log, "e", OperationStatus.CANCELLED), Step(log, "f", OperationStatus.SUCCESS)))
        // This group goes through the suspending path, so runAsync is checked as well as run.
        runBlocking { cancelled.runAsync() }
        assertEquals(OperationStatus.CANCELLED, cancelled.status)
    }

    @Test
    fun highestPriorityRunsFirstAndADependencyHoldsAnOperationBack() {
        val log = mutableListOf<String>()
        val first = Step(log, "first", OperationStatus.SUCCESS, Operation.Priority.LOW)
        val dependent = Step(log, "dependent", OperationStatus.SUCCESS, Operation.Priority.HIGHEST)
        val urgent = Step(log, "urgent", OperationStatus.SUCCESS, Operation.Priority.HIGH)
        // Adding a dependency that has not finished sets the dependent to NOT_READY before
        // anything runs.
        dependent.addDependency(first)
        assertEquals(OperationStatus.NOT_READY, dependent.status)

        val group = Group(listOf(first, dependent, urgent))
        group.run()

        // urgent (HIGH) runs before first (LOW) even though it is listed later; dependent is
        // HIGHEST but still waits for first.
        assertEquals(listOf("urgent", "first", "dependent"), log)
        assertEquals(OperationStatus.SUCCESS, group.status)
    }

    @Test
    fun aDependencyEndingOtherwiseLeavesTheOperationWaiting() {
        val log = mutableListOf<String>()
        val failing = Step(log, "failing", OperationStatus.FAILED)
        val dependent = Step(log, "dependent", OperationStatus.SUCCESS)
        dependent.addDependency(failing)

        Group(listOf(failing, dependent)).run()

        // Because its dependency FAILED, the dependent never works and stays NOT_READY.
        assertEquals(listOf("failing"), log)
        assertEquals(OperationStatus.NOT_READY, dependent.status)
    }
}
