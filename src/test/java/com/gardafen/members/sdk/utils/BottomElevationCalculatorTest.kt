/*
 * Checks BottomElevationCalculator: each show or hide reports a move to minus the height of the
 * tallest view still shown, or 0 when none is. Showing 120 and then 80 keeps -120, hiding the 120
 * view drops to -80, and hiding an unknown id repeats the current lift.
 */
package com.gardafen.members.sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J30: a view is lifted by the tallest bottom view still shown.
 */
@RunWith(RobolectricTestRunner::class)
class BottomElevationCalculatorTest {

    /**
     * Each reported move is kept as a height and duration pair for exact comparison.
     */
    private val moves = mutableListOf<Pair<Float, Long?>>()
    private val calculator = BottomElevationCalculator(object : BottomElevationCalculator.ElevationCallback {
        override fun moveView(height: Float, duration: Long?) {
            moves += (height + 0f) to duration // + 0f turns -0f into 0f
        }
    })

    @Test
    fun liftIsTheTallestShownViewAndDropsWhenItHides() {
        // Typed as ConnectedViewCallback so the calls go through that interface.
        val callback: ConnectedViewCallback = calculator

        callback.onShowView(1, 120f, 250)
        callback.onShowView(2, 80f)
        callback.onHideView(1, 400)
        callback.onHideView(2)

        assertEquals(
            listOf(-120f to 250L, -120f to null, -80f to 400L, 0f to null),
            moves
        )
    }

    @Test
    fun showingAViewAgainReplacesItsHeight() {
        calculator.onShowView(7, 50f)
        calculator.onShowView(7, 30f)
        calculator.onHideView(99)

        assertEquals(listOf(-50f to null, -30f to null, -30f to null), moves)
    }
}
