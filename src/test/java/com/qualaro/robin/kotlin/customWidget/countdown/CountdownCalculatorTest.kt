/*
 * Checks the calculator's digit split, its day flag and its running flag against times a fixed
 * distance from now, and checks that an unparseable time throws.
 */
package com.qualaro.robin.kotlin.customWidget.countdown

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CountdownCalculatorTest {
    private fun countTo(millisAhead: Long): CountdownInfo {
        // The formatted string drops milliseconds, so the seconds actually left can fall up to one
        // short of the offset. Passing the same string twice means isRunning reports whether the
        // end is still ahead.
        val end = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis() + millisAhead)
        return CountdownCalculator().calculate(end, end)
    }

    /**
     * Leaves out secondsUnit, the one digit that truncation can shift.
     */
    private fun CountdownInfo.digits() =
        listOf(daysValue, daysUnit, hoursValue, hoursUnit, minutesValue, minutesUnit, secondsValue)

    @Test
    fun splitsTimeLeftIntoTwoDigitBoxes() {
        // 12 d 3 h 4 m 56.5 s ahead leaves 55 or 56 seconds, so secondsValue is 5 either way.
        val info = countTo((((12 * 24 + 3) * 60 + 4) * 60 + 56) * 1000L + 500)
        assertTrue(info.isRunning)
        assertEquals(listOf("1", "2", "0", "3", "0", "4", "5"), info.digits())
        // 123 days give daysValue 12, because the value box holds every digit but the last.
        assertEquals(listOf("12", "3"), countTo(123 * 86_400_000L + 30_000).run { listOf(daysValue, daysUnit) })
    }

    @Test
    fun hasDaysOnlyWithAWholeDayLeft() {
        assertTrue(countTo(86_400_000L + 30_000).hasDays)
        val underADay = countTo(86_400_000L - 30_000)
        assertTrue(underADay.isRunning)
        assertFalse(underADay.hasDays)
        assertEquals(listOf("2", "3", "5", "9"), underADay.run { listOf(hoursValue, hoursUnit, minutesValue, minutesUnit) })
    }

    @Test
    fun pastTimeIsNotRunningAndShowsZeros() {
        // A minute past clamps to zero time left, so every digit reads 0 and neither flag is set.
        val info = countTo(-60_000)
        assertFalse(info.isRunning)
        assertFalse(info.hasDays)
        assertEquals(List(7) { "0" }, info.digits())
    }

    @Test(expected = ParseException::class)
    fun malformedEndTimeThrows() {
        CountdownCalculator().calculate("20 December", "20 December")
    }
}
