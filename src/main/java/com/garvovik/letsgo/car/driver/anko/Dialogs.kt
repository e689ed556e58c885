/*
 * Wraps AlertDialog.Builder in a small builder: Context.alert sets the message and, when given,
 * the title, then runs init so the caller can add buttons. The caller then calls show to build and
 * display the dialog. Each setter and button call writes into the wrapped builder at once.
 */
package com.garvovik.letsgo.car.driver.anko

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Builds an alert with the given message and, when not null, title; init adds the buttons.
 */
fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val builder = AlertBuilder(this)
    builder.message = message
    if (title != null) builder.title = title
    init?.invoke(builder)
    return builder
}

class AlertBuilder(private val ctx: Context) {
    /**
     * All calls write straight into this builder; title and message only mirror what was set on
     * it.
     */
    private val builder = AlertDialog.Builder(ctx)

    var title: CharSequence? = null
        set(value) {
            field = value
            builder.setTitle(value)
        }

    var message: CharSequence? = null
        set(value) {
            field = value
            builder.setMessage(value)
        }

    fun positiveButton(buttonText: CharSequence, onClicked: (DialogInterface) -> Unit) {
        // The clicked-button index is dropped, so callers get only the dialog.
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (DialogInterface) -> Unit) {
        // The resource id is turned into text right away, using the context the builder was made
        // with.
        positiveButton(ctx.getString(buttonTextResource), onClicked)
    }

    fun negativeButton(buttonText: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (DialogInterface) -> Unit) {
        negativeButton(ctx.getString(buttonTextResource), onClicked)
    }

    /**
     * Each call creates and shows a new dialog from the builder's current settings.
     */
    fun show(): AlertDialog = builder.show()
}
