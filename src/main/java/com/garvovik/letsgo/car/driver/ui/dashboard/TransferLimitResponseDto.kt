/*
 * Holds optional minimum and maximum transfer amounts. Either one is null when the reply leaves it
 * out.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard

class TransferLimitResponseDto(val minAmount: Double?, val maxAmount: Double?)
