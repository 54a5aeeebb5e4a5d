package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A single-line text input that can show progress.
 */
interface TextInputFormContainer : EditableTextFormContainer, ProgressFormContainer
