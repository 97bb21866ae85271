/*
 * Turns a target time string into the whole days, hours, minutes and seconds left, split into
 * digit strings, and reports separately whether a second time still lies ahead. Both checks use
 * one reading of the clock.
 */
package com.qualaro.robin.kotlin.customWidget.countdown

import java.text.SimpleDateFormat
import java.util.Locale

class CountdownCalculator {
    /**
     * Counts down to [endTime] while [runUntil] is ahead of now; both are `yyyy-MM-dd HH:mm:ss` in
     * the device's time zone. A string that doesn't parse throws a ParseException.
     */
    fun calculate(endTime: String, runUntil: String): CountdownInfo {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val now = System.currentTimeMillis()
        // Clamping at zero makes a past end show all zeros, and dividing by 1000 drops partial
        // seconds: 90,061,999 ms left gives 1 day, 1 h, 1 m, 1 s.
        val secondsLeft = maxOf(0L, format.parse(endTime)!!.time - now) / 1000
        val days = secondsLeft / 86400
        val hours = secondsLeft / 3600 % 24
        val minutes = secondsLeft / 60 % 60
        val seconds = secondsLeft % 60
        return CountdownInfo(
            format.parse(runUntil)!!.time > now, days > 0,
            (days / 10).toString(), (days % 10).toString(),
            (hours / 10).toString(), (hours % 10).toString(),
            (minutes / 10).toString(), (minutes % 10).toString(),
            (seconds / 10).toString(), (seconds % 10).toString()
        )
    }
}
