// Stand-in for the engine's multiplatform logger: info and severe lines on standard output/error.
@file:JvmName("MpLoggerKt")

package rs.core

/** Info log line. */
fun p(message: String?) {
    println("[info] $message")
}

/** Error log line. */
fun severe(message: String?) {
    System.err.println("[severe] $message")
}

fun info(message: String?) = p(message)

fun logInfo(message: String?) = p(message)

fun mpLog(message: String?) = p(message)
