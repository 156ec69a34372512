// Stand-in for the engine's multiplatform logger: info and severe lines on standard output/error.
@file:JvmName("MpLoggerKt")

package rs.core

/** The host's clock in ms; when set, each line starts with its time in seconds. */
var logClock: (() -> Long)? = null

private fun stamp(): String = logClock?.let { String.format("%8.2f ", it() / 1000.0) } ?: ""

/** Info log line. */
fun p(message: String?) {
    println(stamp() + "[info] $message")
}

/** Error log line. */
fun severe(message: String?) {
    System.err.println(stamp() + "[severe] $message")
}

fun info(message: String?) = p(message)

fun logInfo(message: String?) = p(message)

fun mpLog(message: String?) = p(message)
