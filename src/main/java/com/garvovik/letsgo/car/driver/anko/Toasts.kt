package com.garvovik.letsgo.car.driver.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

// The JVM names differ from the extensions above, which compile to the same parameter lists.
@JvmName("toastWithContext")
fun toast(context: Context, message: Int) = context.toast(message)

@JvmName("toastWithContext")
fun toast(context: Context, message: CharSequence) = context.toast(message)
