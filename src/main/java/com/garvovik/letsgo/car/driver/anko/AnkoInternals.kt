/*
 * Turns a target class and a set of key–value pairs into an explicit Intent, and can start an
 * activity with that Intent; the reified helpers in Intents.kt call both functions.
 */
package com.garvovik.letsgo.car.driver.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

object AnkoInternals {

    /**
     * Each pair becomes an extra. Values may be null, Int, Double, Boolean or text; any other type
     * is rejected.
     */
    fun createIntent(ctx: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        params.forEach { (key, value) ->
            when (value) {
                // Casting to String? picks the String overload, so the key is still present in the
                // extras, with a null value.
                null -> intent.putExtra(key, null as String?)
                is Int -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("Extra \"$key\" has unsupported type ${value.javaClass.name}")
            }
        }
        return intent
    }

    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        // An extra of an unsupported type fails inside createIntent, before anything is started.
        ctx.startActivity(createIntent(ctx, activity, params))
    }
}
