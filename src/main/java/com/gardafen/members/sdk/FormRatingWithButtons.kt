/*
 * Shows a rating input above a row of two buttons: a dismiss button on the left and a submit
 * button on the right. The submit button starts out unusable and turns on once the rating's value
 * changes. Pressing submit posts the rating, together with the screen's hidden consult id, to
 * /submit_rating on a background coroutine, then notifies the field's click listener. Pressing
 * dismiss sends a "dialog"/"dismiss" action through the controller. The widget registers itself as
 * the field's view and reports the rating as its value through FieldValueHandler.
 */
package com.gardafen.members.sdk

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CustomButton
import com.gardafen.members.sdk.views.FormSurvey
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FormRatingWithButtons(
    activityBase: ActivityBase,
    private val field: Field,
    private val viewController: IFieldControllerActions
) : LinearLayout(activityBase), FieldValueHandler {

    /**
     * The rating input, whose value is both what getFieldValue returns and the answer that
     * sendRating posts.
     */
    private val stars: FormSurvey

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        stars = FormSurvey(activityBase, field)

        val leaveRatingButton = CallToActionButton(activityBase, positiveField())
        // Width 0 with weight 3, against the dismiss button's weight 2, splits the row 3:2, so
        // submit takes 60% of the width and dismiss 40%.
        leaveRatingButton.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f)
        // With TalkBack on, the button stays visible but disabled and dark gray. Otherwise
        // INVISIBLE hides it but still reserves its space, so the row does not reflow when the
        // value listener reveals it.
        if (ApiInstance.isTalkbackEnabled()) {
            leaveRatingButton.setBackgroundColor(ColorUtils.colorForColorString(
                context,
                "darkGray"))
            leaveRatingButton.isEnabled = false
        } else {
            leaveRatingButton.visibility = INVISIBLE
        }
        // sendRating only launches a coroutine, so the click listener fires at once without
        // waiting for the request, and it fires even when sendRating returns early.
        leaveRatingButton.setOnClickListener {
            sendRating()
            field.clickActionListener?.onFieldClicked(field)
        }

        // Each value change reveals, enables and recolors the button in its own colour, which
        // positiveField always sets.
        stars.valueListener {
            leaveRatingButton.visibility = VISIBLE
            leaveRatingButton.isEnabled = true
            leaveRatingButton.setBackgroundColor(ColorUtils.colorForColorString(
                context,
                leaveRatingButton.field.color!!))
        }

        val dismissButton = CustomButton(activityBase, negativeField())
        dismissButton.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 2f)
        dismissButton.gravity = Gravity.CENTER
        // The click handler goes on the CustomButton's first child, not on the button itself.
        dismissButton.getChildAt(0)
            .setOnClickListener {
                viewController.handleAction(dismissButton.field.action, dismissButton.field)
            }

        val buttons = LinearLayout(context)
        buttons.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        buttons.orientation = HORIZONTAL

        buttons.addView(dismissButton)
        buttons.addView(leaveRatingButton)

        addView(stars)
        addView(buttons)

        // Publishes this widget on the Field so other holders of the Field can reach it.
        field.view = this
    }

    private fun sendRating() {
        // If there is no screen, or no hidden field named consult_id, nothing is sent.
        val screen = viewController.getScreen() ?: return
        val consultId = screen.hiddenFields?.find { it.name == "consult_id" }?.text ?: return
        // GlobalScope is not tied to this view's lifecycle, so the request carries on after the
        // widget is removed. The rating is read when the coroutine runs, not when the button is
        // clicked.
        GlobalScope.launch {
            ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.POST, "/submit_rating", hashMapOf(
                    "answer" to stars.getFieldValue(),
                    "consult_id" to consultId
                ), false
            )
        }
    }

    companion object {
        var TYPE: String = "formSurveyWithButtons"

        fun create(
            context: ActivityBase, root: ViewGroup, field: Field, position: Int,
            controllerActions: IFieldControllerActions
        ): Boolean {
            val formSurveyWithButtons = FormRatingWithButtons(context, field, controllerActions)
            UIFactory.Helpers.addToRootView(formSurveyWithButtons, root, position)
            // Field layout params are applied only when the parent is a ConstraintLayout. Any
            // other root keeps the params set in init.
            if(root is ConstraintLayout){
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            // Always reports the field as handled.
            return true
        }
    }

    override fun conditionalFieldAction() {}

    override fun getField(): Field {
        return field
    }

    override fun getFieldValue(): Any {
        return stars.getFieldValue()
    }

    /**
     * Values pushed from outside are ignored; only user input through the rating input changes the
     * value.
     */
    override fun setFieldValue(value: Any?) {

    }

    override fun onConfigurationChanged() {

    }

    override fun getBottomMargin(): Int {
        return 0
    }

    /**
     * Builds a fresh bold text field with a localized title and a dialog/dismiss action. The
     * dismiss button hands that action to the controller when clicked.
     */
    private fun negativeField(): Field {
        val field = Field()
        field.type = UIFactory.TEXT_TYPE
        field.title =
            ApiInstance.activityHelper.getLocalizedString("survey_negative_button")
        field.params = arrayListOf("TDFieldOptionBold")
        val action = Action()
        action.type = "dialog"
        action.value = "dismiss"
        field.action = action
        return field
    }

    /**
     * The color set here is the one the value listener later force-unwraps.
     */
    private fun positiveField(): Field {
        val field = Field()
        field.type = CallToActionButton.TYPE
        field.color = "purple"
        field.title = ApiInstance.activityHelper.getLocalizedString("survey_positive_button")
        return field
    }
}
