// Stand-in for the engine's wall clock: current time in ms and the hour of a timestamp.
package time

import java.util.Calendar
import java.util.TimeZone

object Clock {
    fun now(): Long = System.currentTimeMillis()

    /** Hour of day 0..23 of a timestamp that is already in local time (read as UTC fields). */
    fun hourOf(time: Long): Int {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = time
        return calendar.get(Calendar.HOUR_OF_DAY)
    }
}
