package com.gardafen.members.sdk.utils.vchelper

import android.view.View
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.allFields
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.isValidationHandledByActionState
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.FormTextFieldContainer
import org.json.JSONObject
import java.util.Calendar

/**
 * Class used to validate screen fields data.
 */
class ScreenFieldsValidator(
    private val vcDataProvider: IVCDataProvider,
) {

    private val fields: LinkedHashMap<String, View>
        get() = vcDataProvider.fields

    private val screenData: Screen
        get() = vcDataProvider.screen

    private val urlRequest: URLRequest?
        get() = vcDataProvider.urlRequest

    /**
     * Validate all screen fields. Check all fields is valid or not.
     * If fields is not valid, add errorMessage and show on UI
     *
     * Only one field per group is validated.
     *
     * @return the fields that are in error.
     */
    fun validateScreenFields(): List<Field> {

        // Pass over the list of fields. Group them by group name (if defined) or field name (otherwise).
        // Keep one field per group.
        val groupedFields = LinkedHashMap<String, Field>()

        // Nested fields are flattened in order, so groups see children as well as top-level
        // fields.
        val sortedFields = screenData.fields
            .fold(mutableListOf<Field>()) { list, f -> list += f.allFields(); list }

        for (field in sortedFields) {

            val view = field.view
            val groupData = Misc.fieldDataObject(field, FIELD_GROUP_NAME_KEY)
            // The group name is either a JSON object read by the registered String deserializer or
            // a plain string. If lookup or cast fails, the failure is logged and the string cast
            // yields null for a JSON object, so the field counts as ungrouped.
            val groupName: String? = (groupData as? JSONObject)?.let { json ->
                // Read the group name with the String deserializer registered in the container.
                runCatching {
                    val deserializable = JsonDeserializableContainer.jsonDeserializableMap[String::class]
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializable::class.simpleName}] found for class ${String::class}. " +
                                "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                        )
                    // Type arguments are erased, so this cast checks only that the value is a
                    // JsonDeserializable.
                    @Suppress("UNCHECKED_CAST")
                    deserializable as? JsonDeserializable<String>
                        ?: throw IllegalStateException("Deserializable [${deserializable::class}] can not be cast to [${String::class}]")
                }.onFailure { Logger.TDLogE(JsonDeserializableContainer, it.message) }
                    .getOrNull()
                    ?.fromJsonOrNull(json)
            } ?: groupData as? String

            // Ungrouped fields are keyed by name, so of two fields with the same name only the
            // last is kept.
            if (!groupName.isNullOrEmpty()) {

                // For a group, keep the first field, unless a later field is in error
                // while the kept one is not.
                val f = groupedFields[groupName]
                val fView = f?.view
                // A later field replaces the kept one only when the kept view shows no error and
                // the later view does, so a group reports its field in error.
                val isBetter = fView is IErrorHandler && !fView.isErrorStatus &&
                    view is IErrorHandler && view.isErrorStatus
                if (f == null || isBetter) {
                    groupedFields[groupName] = field
                }

            } else  {

                // Ungrouped field - keyed by its own name.
                groupedFields[field.name] = field

            }

        }

        // Validate the kept fields that can show an error.
        val errorFields = ArrayList<Field>()
        // Views that cannot show an error are dropped. The result follows the order in which each
        // key first appeared, since replacing a value keeps its position.
        groupedFields.filterValues { it.view is IErrorHandler }.forEach { (_, field) ->

            val view = field.view

            if (view is IErrorHandler) {
                // Here the action state owns validation, so only the current error status is read
                // and no message is set.
                if (field.view.isValidationHandledByActionState) {
                    if (view.isErrorStatus) {
                        errorFields += field
                    }
                } else {

                    // Views that cannot validate themselves are never reported, even if they can
                    // show an error.
                    if (view is IFieldValidationHandler) {
                        var errorMessage: String? = when (field.name) {
                            "password" -> validatePasswordField(field)
                            "password_confirmation" -> validateConfirmPasswordField(field)
                            "exp_month" -> validateCardMonth(field, fields["exp_year"])
                            "billing.exp_month" -> validateCardMonth(field, fields["billing.exp_year"])
                            "cc_info.exp_month" -> validateCardMonth(field, fields["cc_info.exp_year"])
                            "exp_year", "billing.exp_year", "cc_info.exp_year" -> validateCardYear(field)
                            else -> null
                        }
                        // A field-specific message takes precedence; the view's own message is
                        // used only when there is none.
                        if (!view.isValid && errorMessage.isNullOrEmpty()) {
                            errorMessage = view.fieldErrorMessage
                        }
                        // A field-specific message marks the field in error even when the view
                        // itself reports valid.
                        if (view.isValid && errorMessage.isNullOrEmpty()) {
                            view.isErrorStatus = false
                        } else {
                            view.errorMessage = errorMessage
                            view.isErrorStatus = true
                            errorFields += field
                        }
                    }
                }
            }
        }

        return errorFields
    }

    /**
     * returns error message if invalid data.
     * @param passwordField the field to validate.
     */
    private fun validatePasswordField(passwordField: Field): String? {
        // if there is no confirm password field then no need to compare password and confirm password fields.
        if (!fields.containsKey("password_confirmation")) {
            // Without a confirmation field, the username check is skipped as well.
            return null
        }

        // validate password confirmation.
        val view = passwordField.view
        var password: String? = null
        if (view is FormTextFieldContainer) {
            password = view.text
        }

        // Validate the password value to make sure it does not contain the username
        var username: String? = if (fields.containsKey("username")) {
            val usernameView = fields["username"]
            if (usernameView is FormTextFieldContainer) {
                usernameView.text
            } else null
        } else {
            // There is a case that screen do not need to input Username.
            // In this case, we will get data from the params of URLRequest
            // Sometimes, the params also don't have any Username data
            if (urlRequest?.params?.containsKey("username") == true) {
                try {
                    // A non-String username throws ClassCastException, which is caught here, so
                    // the username check is skipped.
                    urlRequest?.params?.get("username") as String?
                } catch (ex: Exception) {
                    null
                }
            } else null
        }

        if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
            // This is a case-sensitive substring test. For example, username "ann" rejects
            // password "Joanne1".
            if (password.contains(username)) {
                return StringUtils.localized("Password cannot contain the word your username")
            }
        }

        return null
    }

    /**
     * returns error message if invalid data.
     * @param confirmPasswordField to validate.
     */
    private fun validateConfirmPasswordField(confirmPasswordField: Field): String? {
        // get password text.
        val fPass = Field.getFieldByName(screenData.fields, "password")
        // The password is found in the screen's fields by name, not in the fields map.
        val passView = fPass?.view
        var password: String? = null
        var confirmPassword: String? = null

        if (passView is FormTextFieldContainer) {
            password = passView.text
        }

        val confirmPassView = confirmPasswordField.view
        if (confirmPassView is FormTextFieldContainer) {
            confirmPassword = confirmPassView.text
        }

        // Compare password fields and show error message and mark invalid for confirm password field
        return if (password != confirmPassword) StringUtils.localized("Password Confirmation does not match Password.") else null

    }

    // Accepts years from the current year up to ten years ahead.
    private fun validateCardYear(yearField: Field): String? {
        var errorMessage: String? = null

        val yearView = yearField.view

        if (yearView !is FormTextFieldContainer) {
            return null
        }

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        //parse string value to Integer
        val valueInt = Misc.parseInt(yearView.fieldValue)

        // With current year Y, years Y through Y+10 pass, which is 11 values. Y-1 reads as
        // expired.
        if (valueInt < currentYear) {
            errorMessage = StringUtils.localized("Your credit card is expired.")

        } else if (valueInt > (currentYear + 10)) {
            errorMessage = StringUtils.localized("Expiration year is invalid.")

        }

        return errorMessage
    }

    // Rejects a past month when the expiration year is the current year.
    private fun validateCardMonth(monthField: Field, yearView: View?): String? {
        val errorMessage: String? = null

        val monthView = monthField.view

        if (monthView !is FormTextFieldContainer) {
            return null
        }

        if (yearView !is FormTextFieldContainer) {
            return null
        }

        // Calendar.MONTH starts at zero, so adding 1 gives 1..12, matching the entered month.
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        val monthInt = Misc.parseInt(monthView.fieldValue)
        val yearInt = Misc.parseInt(yearView.fieldValue)

        // Only the current year is checked here. Past years are left to validateCardYear.
        if (yearInt == currentYear && monthInt < currentMonth) {
            return StringUtils.localized("Your credit card is expired.")
        }

        return errorMessage
    }

    companion object {
        const val FIELD_GROUP_NAME_KEY = "groupName"
    }
}
