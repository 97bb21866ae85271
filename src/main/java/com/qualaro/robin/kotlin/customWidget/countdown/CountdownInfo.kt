package com.qualaro.robin.kotlin.customWidget.countdown

/**
 * The time left of a countdown, split into the view's two-digit boxes: each `...Value` is the
 * tens (for days, all digits but the last), each `...Unit` the last digit.
 */
class CountdownInfo(
    val isRunning: Boolean,
    val hasDays: Boolean,
    val daysValue: String,
    val daysUnit: String,
    val hoursValue: String,
    val hoursUnit: String,
    val minutesValue: String,
    val minutesUnit: String,
    val secondsValue: String,
    val secondsUnit: String
)
