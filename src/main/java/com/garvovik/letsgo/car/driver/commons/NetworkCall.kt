package com.garvovik.letsgo.car.driver.commons

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * before, after and onError run on the main thread; backgroundWork runs on the IO dispatcher.
 * onError runs when backgroundWork throws, and after runs last whether or not it threw.
 */
fun makeNetworkCall(
    before: () -> Unit = {},
    after: () -> Unit = {},
    onError: () -> Unit = {},
    backgroundWork: suspend () -> Unit
): Job = CoroutineScope(Dispatchers.Main.immediate).launch {
    before()
    try {
        withContext(Dispatchers.IO) { backgroundWork() }
    } catch (e: Exception) {
        e.printStackTrace()
        onError()
    } finally {
        after()
    }
}
