/*
 * A fixed set of twelve payment note kinds, covering cancellations, commission, discounts, promo
 * codes, fees and transfers.
 */
package com.garvovik.letsgo.car.driver.ui.dashboard.paymentlog

enum class RidePaymentNote {
    PassengerCancelled,
    AdminCancelled,
    PassengerRequested,
    DriverCommission,
    RideChange,
    AdminChangedBalance,
    RideTimedOut,
    RideDiscount,
    RidePromoDiscount,
    PromoCodeRedemption,
    CancellationFees,
    BalanceTransfer
}
