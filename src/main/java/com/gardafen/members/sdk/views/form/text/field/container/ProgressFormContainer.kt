package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * A container that can show a progress spinner while its value is being loaded or checked.
 */
interface ProgressFormContainer : FormContainer {

    val spinner: ProgressSpinner

    var isLoading: Boolean
}
