/*
 * Drives the option, switch, chip, image, rating and label screens under Robolectric and checks
 * both what their views show and what BackendStore holds after a send. Each test starts on home
 * through start(), opens one screen by path, looks its views up in screen.fields by field name and
 * acts on them with performClick or by firing a link span directly. Record counts are read before
 * a send and compared after, so the numbers asserted hold whatever earlier tests saved. Link taps
 * are checked through nextOpenedUrl, which pops the next started intent, so each link click pairs
 * with one such check.
 */
package com.gardafen.members.sdk.views

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gardafen.members.sdk.AppTestSupport
import com.gardafen.members.sdk.FormRatingWithButtons
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.LayoutSize
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.views.borderedpanel.BorderedPanelItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.backend.BackendStore
import java.time.Duration
import kotlin.math.roundToInt

/**
 * The view jobs through the screens of the backend stand-in, shown by MainActivity: options,
 * switch, chips, images, rating and labels.
 */
@RunWith(RobolectricTestRunner::class)
class ViewsJobsTest : AppTestSupport() {

    @Before
    fun start() {
        // Runs before every test, so each one opens its screen from the same home state.
        startOnHome()
    }

    @Test
    fun tickOptionsAndSaveThem() {
        val screen = open("jobs/views_checks", "ViewsChecks")
        val plan = screen.fields["plan"] as FormCheckboxContainer
        // Destructuring takes the first two option buttons in descendant order, so the plan
        // field's options must list basic before plus.
        val (basic, plus) = optionsOf(plan)
        plus.performClick()
        assertTrue(plus.isChecked)
        assertEquals("plus", plan.getFieldValue())
        basic.performClick()
        assertTrue(basic.isChecked)
        // Plan acts as a radio group: checking basic drops plus, and checking plus again in the
        // next step drops basic.
        assertFalse("a radio option unchecks the others", plus.isChecked)
        plus.performClick()
        assertFalse(basic.isChecked)

        val extras = screen.fields["extras"] as FormCheckboxContainer
        // Extras joins its checked values in the options' order, not the click order: tapping
        // email and then sms gives "sms,email", and unchecking email leaves "sms".
        optionsOf(extras)[1].performClick()
        assertEquals("email", extras.getFieldValue())
        optionsOf(extras)[0].performClick()
        assertEquals("sms,email", extras.getFieldValue())
        optionsOf(extras)[1].performClick()
        assertEquals("sms", extras.getFieldValue())

        val terms = screen.fields["terms"] as FormCheckboxContainer
        assertFalse(terms.isValid())
        // The agreement's text has a link: its span opens the terms on the server.
        val termsButton = optionsOf(terms).single()
        // The agreement row holds its checkbox at child 0 and its linked label at child 1, which
        // is why the tick below goes to child 0 and not to the row.
        val termsLabel = termsButton.getChildAt(1) as TextView
        clickSpan(termsLabel, "terms of use")
        // trimEnd('/') keeps the expected address free of a double slash whether or not serverUrl
        // ends with one.
        assertEquals(serverUrl.trimEnd('/') + "/terms", nextOpenedUrl())
        (termsButton.getChildAt(0) as TintableCheckBox).performClick()
        assertTrue(terms.isValid())
        assertEquals(true, terms.getFieldValue())

        val switch = screen.fields["notifications"] as TDSwitch
        switch.performClick()

        // The count is taken just before the send, so the result text's "number ${before + 1}"
        // matches the record this send adds.
        val before = BackendStore.records("views_checks").size
        screen.fields["checks_send"]!!.performClick()
        val result = waitForScreen("ViewsChecksResult")
        assertEquals(
            "Plan plus, extras sms, terms true, notifications true, saved as number ${before + 1}.",
            (result.fields["checks_result"] as TextView).text.toString()
        )
        // The record is read back from the store to show the values reached the server, not only
        // the result screen.
        assertEquals("plus", BackendStore.records("views_checks").last().getString("plan"))
        assertEquals(true, BackendStore.records("views_checks").last().getBoolean("notifications"))
    }

    @Test
    fun aRequiredOptionLeftOpenIsShownAsAnError() {
        val screen = open("jobs/views_checks", "ViewsChecks")
        val before = BackendStore.records("views_checks").size
        screen.fields["checks_send"]!!.performClick()
        // Time is moved on without waiting for a new screen, because a failed check must leave
        // ViewsChecks in place.
        idleFor(500)
        val plan = screen.fields["plan"] as FormCheckboxContainer
        assertTrue(plan.isErrorStatus())
        assertTrue(optionsOf(plan).all { it.isErrorShowing })
        assertEquals("ViewsChecks", visible()?.screenData?.name)
        // An unchanged count shows the send stopped before any record was written.
        assertEquals(before, BackendStore.records("views_checks").size)
        optionsOf(plan)[0].performClick()
        assertFalse("checking an option clears the error", plan.isErrorStatus())
    }

    @Test
    fun tickingAnUnreadAgreementOpensItOnce() {
        val screen = open("jobs/views_checks", "ViewsChecks")
        // The plan and terms fields are filled first so the privacy agreement is the only field
        // left to act on.
        optionsOf(screen.fields["plan"] as FormCheckboxContainer)[0].performClick()
        (optionsOf(screen.fields["terms"] as FormCheckboxContainer).single().getChildAt(0) as TintableCheckBox).performClick()
        // Its text has two links; it can't be ticked before it is read, so the tap opens it.
        val privacy = optionsOf(screen.fields["privacy"] as FormCheckboxContainer).single()
        val before = BackendStore.records("privacy_reads").size
        (privacy.getChildAt(0) as TintableCheckBox).performClick()
        // The tap opens the agreement instead of ticking it, so the box stays unchecked.
        assertFalse(privacy.isChecked)
        waitForScreen("ViewsPrivacy")
        idleFor(300)
        // Exactly one new read record shows the tap opened the agreement once and not on each
        // pass.
        assertEquals(before + 1, BackendStore.records("privacy_reads").size)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun aCheckboxSizedInDpScalesWithTheScreen() {
        val layout = Layout().apply { width = LayoutSize(SizeType.DP, 28f) }
        // At xxhdpi the density is 3, so a width of 28 dp gives 28 × 3 = 84 pixels.
        assertEquals(84, TintableCheckBox(activity, null, layout).size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDisabledSwitchDrawsItsDisabledTrackAndTakesAnExactHeight() {
        val screen = open("jobs/views_checks", "ViewsChecks")
        val switch = screen.fields["notifications"] as TDSwitch
        switch.isEnabled = false
        switch.setFieldValue(true)
        // Half a second lets the change to checked settle, so the thumb is at the end before the
        // switch is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val bitmap = Bitmap.createBitmap(switch.width, switch.height, Bitmap.Config.ARGB_8888)
        switch.draw(Canvas(bitmap))
        val density = activity.resources.displayMetrics.density
        // Beside the thumb, which sits at the end of a checked switch.
        val track = bitmap.getPixel((27 * density).roundToInt(), (6 * density).roundToInt())
        assertEquals("the disabled track is see-through", 0x66, Color.alpha(track))

        val exact = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        // An exact 200 px spec for both sides must be taken as given, so the measured height is
        // the spec's and not the switch's own.
        switch.measure(exact, exact)
        assertEquals(200, switch.measuredHeight)
    }

    @Test
    fun toggleTheSwitch() {
        val screen = open("jobs/views_checks", "ViewsChecks")
        val switch = screen.fields["notifications"] as TDSwitch
        val changes = ArrayList<Boolean>()
        // The listener collects every change in order, so the list below proves each click fired
        // exactly one change with the new state.
        switch.setOnCheckedChangeListener { _, checked -> changes += checked }
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(switch.isChecked)
        assertEquals(listOf(true, false), changes)
    }

    @Test
    fun tapASuggestionChip() {
        val screen = open("jobs/views_chips", "ViewsChips")
        val chips = screen.fields["mood"] as SuggestionChips
        // Only SuggestionChips.Chip children count; any other child of the container is filtered
        // out before the labels are compared.
        val chipViews = (0 until chips.childCount).map { chips.getChildAt(it) }.filterIsInstance<SuggestionChips.Chip>()
        assertEquals(listOf("Better", "The same", "Worse"), chipViews.map { it.text })
        val before = BackendStore.records("views_chips").size
        chipViews[1].performClick()
        assertTrue(chipViews[1].isSelected)
        assertFalse(chipViews[0].isSelected)
        // The chip shows "The same" but its field value is "same", the value sent and echoed in
        // the result text.
        assertEquals("same", chips.getFieldValue())
        val result = waitForScreen("ViewsChipResult")
        assertEquals("You feel same (answer ${before + 1}).", (result.fields["chip_result"] as TextView).text.toString())
    }

    @Test
    fun showImagesAndAFailedImage() {
        val screen = open("jobs/views_images", "ViewsImages")
        val banner = screen.fields["banner"] as TDImage
        waitFor("the banner image") { banner.drawable is BitmapDrawable }
        val density = activity.resources.displayMetrics.density
        // The banner's size is given in dp; the expected pixels are 120 and 60 times the density,
        // rounded, e.g. 360 × 180 at density 3.
        assertEquals((120 * density).roundToInt(), banner.layoutParams.width)
        assertEquals((60 * density).roundToInt(), banner.layoutParams.height)

        val icon = screen.fields["pdf_icon"] as WebImageView
        val iconImage = descendants(icon).filterIsInstance<ImageView>().first()
        waitFor("the pdf icon") { iconImage.drawable is BitmapDrawable }
        val iconTitle = descendants(icon).filterIsInstance<TextView>().first()
        // While the icon has loaded, its title stays hidden with alpha 0.
        assertEquals(0f, iconTitle.alpha)

        val missing = screen.fields["missing_image"] as WebImageView
        val missingImage = descendants(missing).filterIsInstance<ImageView>().first()
        val missingTitle = descendants(missing).filterIsInstance<TextView>().first()
        // A failed load shows the title instead: the image stays empty and the title fades to full
        // alpha.
        waitFor("the failed image to show its title") { missingTitle.alpha == 1f }
        assertNull(missingImage.drawable)
        assertEquals("No image", missingTitle.text.toString())
        // The title colour must differ from white so the text can be read on the page.
        assertNotEquals("the title shows on the white page", Color.WHITE, missingTitle.currentTextColor)
    }

    @Test
    fun anImageSizedNoughtByNoughtMeasuresWithoutARatio() {
        // A size text of "0,0" gives no usable ratio; measuring with exact 0 specs must still
        // finish with a height of 0.
        val image = WebImageView(activity, Field().apply { name = "unsized"; text = "0,0" })
        val nought = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY)
        image.measure(nought, nought)
        assertEquals(0, image.measuredHeight)
    }

    @Test
    fun rateInTheDialogAfterNotNow() {
        val screen = open("jobs/views_rating", "ViewsRating")
        val dialog = activity.findViewById<ViewGroup>(R.id.dialog_parent)
        val content = activity.findViewById<ViewGroup>(R.id.gardafen_dialog_content)
        // The dialog container starts hidden until the rate button is tapped.
        assertEquals(View.GONE, dialog.visibility)
        screen.fields["rate_visit"]!!.performClick()
        waitFor("the rating dialog") { dialog.visibility == View.VISIBLE }
        val first = screen.fields["rating"] as FormRatingWithButtons
        // The rating view is placed inside the dialog's content, not left in the screen's own
        // layout.
        assertTrue(descendants(content).contains(first))
        val notNow = descendants(first).filterIsInstance<TextView>().single { it.text.toString() == "Not now" }
        notNow.performClick()
        waitFor("the dialog to close") {
            // Each poll also moves the main looper 50 ms on, so the closing runs to its end before
            // visibility is read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            dialog.visibility == View.GONE
        }
        // Closing empties the content, so the next opening must build a new rating view.
        assertEquals(0, content.childCount)
        assertEquals("ViewsRating", visible()?.screenData?.name)

        screen.fields["rate_visit"]!!.performClick()
        // Waiting until screen.fields["rating"] is no longer the first view makes sure the lookups
        // below reach the new dialog's view.
        waitFor("the rating dialog again") { dialog.visibility == View.VISIBLE && screen.fields["rating"] !== first }
        val rating = screen.fields["rating"] as FormRatingWithButtons
        val survey = rating.getChildAt(0) as FormSurvey
        val buttons = rating.getChildAt(1) as ViewGroup
        val rateButton = buttons.getChildAt(1) as CallToActionButton
        // The rate button stays hidden, though still laid out, until a star is chosen.
        assertEquals(View.INVISIBLE, rateButton.visibility)

        val stars = descendants(survey).filterIsInstance<ViewGroup>().last()
        // The stars are the last ViewGroup under the survey; child 3 is the fourth star, so the
        // value becomes 4.
        stars.getChildAt(3).performClick()
        assertEquals(4, survey.getFieldValue())
        assertEquals(View.VISIBLE, rateButton.visibility)

        val before = BackendStore.records("ratings").size
        rateButton.performClick()
        val result = waitForScreen("ViewsRated")
        assertEquals("You gave 4 stars.", (result.fields["rated_result"] as TextView).text.toString())
        waitFor("the dialog to close after rating") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            dialog.visibility == View.GONE
        }
        // The record may be saved after the result screen shows, so the count is polled instead of
        // checked once.
        waitFor("the rating to be kept") { BackendStore.records("ratings").size == before + 1 }
        val kept = BackendStore.records("ratings").last()
        assertEquals("C-1001", kept.getString("consult_id"))
        assertEquals(4, kept.getInt("answer"))
    }

    @Test
    fun labelAndPanelWithLinks() {
        val screen = open("jobs/views_labels", "ViewsLabels")
        val label = screen.fields["help_label"] as ViewGroup
        val text = descendants(label).filterIsInstance<TextView>().first()
        assertEquals("Read our privacy notice before you start.", text.text.toString())
        // Reading the colour from the label's GradientDrawable proves the label draws its own
        // rounded background.
        assertEquals("its own rounded background", 0xFFE8F0FE.toInt(), (label.background as GradientDrawable).color!!.defaultColor)
        clickSpan(text, "privacy notice")
        assertEquals(serverUrl.trimEnd('/') + "/privacy", nextOpenedUrl())

        val panel = screen.fields["clinic_panel"] as BorderedPanelItemView
        val texts = descendants(panel).filterIsInstance<TextView>().map { it.text.toString() }
        // The panel's texts come in layout order: title, status line, then the line holding the
        // link.
        assertEquals(listOf("Main Street Clinic", "Open today until 6 pm", "Directions on the clinic page"), texts)
        clickSpan(descendants(panel).filterIsInstance<TextView>().last(), "clinic page")
        assertEquals(serverUrl.trimEnd('/') + "/clinics/main-street", nextOpenedUrl())
        // A tap on the panel outside its link opens the ViewsChecks screen.
        panel.performClick()
        waitForScreen("ViewsChecks")
    }

    // region helpers

    private fun clickSpan(view: TextView, linkText: String) {
        // The label text must be a Spanned holding a ClickableSpan over linkText; if getSpans
        // finds none there, first() throws and the test fails.
        val text = view.text as Spanned
        val start = text.toString().indexOf(linkText)
        val span = text.getSpans(start, start + linkText.length, ClickableSpan::class.java).first()
        // The span is fired directly instead of through a touch, which would need exact text
        // positions.
        span.onClick(view)
    }

    private fun nextOpenedUrl(): String? {
        // nextStartedActivity removes the intent from Robolectric's queue, so a second call sees
        // the next link opened, or null.
        val intent: Intent? = shadowOf(activity).nextStartedActivity
        // A null intent fails here too, since its action then reads as null.
        assertEquals(Intent.ACTION_VIEW, intent?.action)
        return intent?.data?.toString()
    }

    // endregion

    /** The option buttons of a checkbox or radio field, in the options' order. */
    private fun optionsOf(container: FormCheckboxContainer) = descendants(container).filterIsInstance<CheckBoxFieldButton>()
}
