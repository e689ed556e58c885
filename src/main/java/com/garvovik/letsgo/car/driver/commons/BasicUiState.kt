/*
 * Three load states: in progress, finished, or failed with an error.
 */
package com.garvovik.letsgo.car.driver.commons

enum class BasicUiState { Loading, Loaded, Error }
