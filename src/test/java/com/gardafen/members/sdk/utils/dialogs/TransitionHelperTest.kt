/*
 * Drives TransitionHelper on a bare FrameLayout acting as the dialog and a View acting as its
 * shade, checking the enter, exit and content-swap animations under Robolectric. Each test lays
 * the views out or leaves them unmeasured, starts an animation, and attaches a recording listener
 * to the returned ValueAnimatorWrapper. It then idles the paused main looper so the animator runs
 * to its end, and checks the recorded frames and the final view properties. A null return marks
 * the styles where nothing animates and the completion callback has already run.
 */
package com.gardafen.members.sdk.utils.dialogs

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.EnterAnimationStyle
import com.gardafen.members.sdk.ui.ExitAnimationStyle
import com.gardafen.members.sdk.ui.TransitionStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J30: a dialog slides and fades in and out with its shade, and swaps its content with the
 * dialog's transition. Each frame's values are recorded by an update listener added after the
 * helper's own.
 */
@RunWith(RobolectricTestRunner::class)
class TransitionHelperTest {

    /**
     * Rebuilt in setUp before each test, so no translation, alpha or child left over from one test
     * reaches the next.
     */
    private lateinit var dialog: FrameLayout
    private lateinit var shade: View
    private lateinit var helper: TransitionHelper

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        dialog = FrameLayout(context)
        shade = View(context)
        helper = TransitionHelper(dialog, shade)
    }

    /**
     * Fixes the view's height and width, which the slide animations read: the default height of
     * 600 is the enter and exit offset checked below, and the width of 400 is the content slide
     * distance.
     */
    private fun layOut(view: View, width: Int = 400, height: Int = 600) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, width, height)
    }

    /** The dialog's old content and, after it, the new content. */
    private fun addOldAndNewContent(): Pair<View, View> {
        val context = RuntimeEnvironment.getApplication()
        val old = View(context)
        val new = View(context)
        // Order matters: old is child 0 and new is child 1, so once old is removed new becomes
        // child 0.
        dialog.addView(old)
        dialog.addView(new)
        return old to new
    }

    /**
     * Two seconds of looper time exceeds every duration used here (at most 800 ms), so each
     * animator reaches its last frame and its end callbacks fire before the assertions.
     */
    private fun runAnimations() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * The block ignores the animated value and reads the view properties directly, so it records
     * what the helper applied in that frame.
     */
    private fun ValueAnimatorWrapper.record(block: () -> Unit) = addUpdateListener { block() }

    @Test
    fun enterSlidesTheDialogUpFromBelowAndFadesInTheShade() {
        layOut(dialog)
        var started = false
        var completed = false
        val translations = mutableListOf<Float>()
        val shadeAlphas = mutableListOf<Float>()

        // The helper returns an animator for any style other than NONE, hence the non-null
        // assertion; completion must not be reported before the looper runs.
        val animator = helper.enter(EnterAnimationStyle.SLIDE_FROM_BOTTOM, 300, { started = true }, { completed = true })!!
        animator.record { translations += dialog.translationY; shadeAlphas += shade.alpha }
        assertFalse(completed)
        runAnimations()

        assertTrue(started)
        assertTrue(completed)
        // The first frame starts a full dialog height (600) below the resting position.
        assertEquals(600f, translations.first(), 0.01f)
        assertTrue(translations.any { it > 0f && it < 600f })
        // Equal to its own descending sort means the translation never moves back down at any
        // frame.
        assertEquals(translations.sortedDescending(), translations)
        assertTrue(shadeAlphas.any { it > 0f && it < 1f })
        assertEquals(0f, dialog.translationY, 0.01f)
        assertEquals(1f, dialog.alpha, 0.01f)
        assertEquals(1f, shade.alpha, 0.01f)
    }

    @Test
    fun exitSlidesTheDialogOutAtTheTopAndFadesOut() {
        layOut(dialog)
        var completed = false
        val translations = mutableListOf<Float>()

        // onStart is left out through the named argument, so exit must have a default for it.
        helper.exit(ExitAnimationStyle.SLIDE_TO_TOP, 200, onComplete = { completed = true })!!
            .record { translations += dialog.translationY }
        runAnimations()

        assertTrue(completed)
        // The exit moves up by the dialog's height, so the midpoints lie between 0 and -600 and
        // the end is -600.
        assertTrue(translations.any { it < 0f && it > -600f })
        assertEquals(-600f, dialog.translationY, 0.01f)
        assertEquals(0f, dialog.alpha, 0.01f)
        assertEquals(0f, shade.alpha, 0.01f)
    }

    @Test
    fun fadeOnlyChangesAlpha() {
        layOut(dialog)
        val alphas = mutableListOf<Float>()

        // A tolerance of 0 on every frame means FADE never touches translationY.
        helper.enter(EnterAnimationStyle.FADE, 200)!!.record { alphas += dialog.alpha; assertEquals(0f, dialog.translationY, 0f) }
        runAnimations()

        assertTrue(alphas.any { it > 0f && it < 1f })
        assertEquals(1f, dialog.alpha, 0.01f)
    }

    @Test
    fun noneCompletesAtOnceWithoutAnimator() {
        layOut(dialog)
        var started = false
        var completed = 0

        // NONE returns no animator, never calls onStart, and calls onComplete synchronously;
        // counting the calls shows each call completes exactly once.
        assertNull(helper.enter(EnterAnimationStyle.NONE, 300, { started = true }, { completed++ }))
        assertNull(helper.exit(ExitAnimationStyle.NONE, 300, { started = true }, { completed++ }))

        assertFalse(started)
        assertEquals(2, completed)
    }

    @Test
    fun beforeLayoutTheAnimationWaitsForTheDialogsHeight() {
        var started = false
        val translations = mutableListOf<Float>()

        // The dialog has no layout yet, so it has no height to slide from.
        val animator = helper.enter(EnterAnimationStyle.SLIDE_FROM_TOP, 300, onStart = { started = true })!!
        runAnimations()
        assertFalse(started)
        assertFalse(animator.isStarted)

        // The height at the time of the layout (500) becomes the start offset, not the height when
        // enter was called.
        layOut(dialog, height = 500)
        // Recording starts only after the layout, so the first recorded frame is the first
        // animated one.
        animator.record { translations += dialog.translationY }
        runAnimations()

        assertTrue(started)
        assertEquals(-500f, translations.first(), 0.01f)
        assertTrue(translations.any { it < 0f && it > -500f })
        assertEquals(0f, dialog.translationY, 0.01f)
    }

    @Test
    fun slideTransitionPushesTheOldContentOutAndRemovesIt() {
        val (old, new) = addOldAndNewContent()
        // Only the new content is laid out; its width of 400 sets the distance both views travel.
        layOut(new)
        val newPositions = mutableListOf<Float>()

        // A TDDialog with a SLIDE transition; the returned animator drives both views.
        val animator = helper.transition(old, new, TDDialog().apply { transition = TransitionStyle.SLIDE })!!
        animator.record {
            newPositions += new.translationX
            // The old content stays flush against the new content's left edge.
            assertEquals(new.translationX - 400f, old.translationX, 0.01f)
            // The old content remains a child of the dialog for every frame and is removed only
            // after the last one.
            assertSame(dialog, old.parent)
        }
        runAnimations()

        // The new content enters from one full width (400) to the right.
        assertEquals(400f, newPositions.first(), 0.01f)
        assertTrue(newPositions.any { it > 0f && it < 400f })
        assertEquals(0f, new.translationX, 0.01f)
        assertEquals(-400f, old.translationX, 0.01f)
        assertEquals(-1, dialog.indexOfChild(old))
        assertSame(dialog, new.parent)
    }

    @Test
    fun fadeTransitionUsesTheDialogsDurationAndFadesOldOutThenNewIn() {
        val (old, new) = addOldAndNewContent()
        layOut(new)
        val frames = mutableListOf<Pair<Float, Float>>()

        // The animator takes its duration from the TDDialog (800 ms), not from a fixed value.
        val animator = helper.transition(
            old, new, TDDialog().apply { transition = TransitionStyle.FADE; duration = 800 }
        )!!
        animator.record { frames += old.alpha to new.alpha }
        assertEquals(800L, animator.duration)
        runAnimations()

        // Never both visible: the old content fades out before the new one fades in.
        assertTrue(frames.all { (o, n) -> o == 0f || n == 0f })
        // Both phases must appear: old fading with new still hidden, then new fading in with old
        // already at 0.
        assertTrue(frames.any { (o, n) -> o > 0f && o < 1f && n == 0f })
        assertTrue(frames.any { (o, n) -> n > 0f && n < 1f && o == 0f })
        assertEquals(1f, new.alpha, 0.01f)
        assertEquals(0f, old.alpha, 0.01f)
        assertEquals(-1, dialog.indexOfChild(old))
    }

    @Test
    fun noTransitionRemovesTheOldContentAtOnce() {
        val (old, new) = addOldAndNewContent()

        // A default TDDialog gives no animator; the old content is removed synchronously, which
        // leaves the new content at index 0.
        assertNull(helper.transition(old, new, TDDialog()))
        assertEquals(-1, dialog.indexOfChild(old))
        assertEquals(0, dialog.indexOfChild(new))
    }
}
