// Stand-in for the engine's clock (the wall clock unless a host sets its source): current time in ms and the hour of a timestamp.
package time

import java.util.Calendar
import java.util.TimeZone

object Clock {
    /** Where the time comes from: the wall clock, or the time a host simulates. */
    var source: () -> Long = System::currentTimeMillis

    fun now(): Long = source()

    /** Hour of day 0..23 of a timestamp that is already in local time (read as UTC fields). */
    fun hourOf(time: Long): Int {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = time
        return calendar.get(Calendar.HOUR_OF_DAY)
    }
}
