/*
 * Drives the village without the app. The constructor points the log and time sources at the
 * host's simulated clock and sets season, wind, rain and hour. start shows the action list,
 * initialises and attaches the arena, then waits in simulated frames until it has loaded before
 * playing. run then reads one command per line until end of input or quit, and stop detaches the
 * arena before disposing it.
 */
package example

import platform.Platform
import rs.core.p
import rs.lib.mp.pixi.RsMotionEvent
import spine.SpineActor
import village.VillageArena
import village.VillageLandscape
import walk.WalkActor
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar
import java.util.TimeZone

/**
 * Example host: does the app engine's part for the village on the stand-ins of stubs/. It builds the landscape,
 * creates the arena, attaches it, ticks it in simulated time and takes one command per line from [input].
 */
class VillageHost(season: String = "summer", wind: Float = 0f, rain: Boolean = false, hour: Int = 12) {
    val landscape = VillageLandscape()
    val arena = VillageArena()
    /** Simulated time since the start, in ms. */
    var timeMs = 0L
        private set

    init {
        // Logs are stamped with simulated time.
        rs.core.logClock = { timeMs }
        val startMs = System.currentTimeMillis()
        // The clock reads the wall time at construction plus simulated time, so it moves only when
        // advance runs.
        time.Clock.source = { startMs + timeMs }
        landscape.context.model.seasonModel.seasonId = season
        landscape.context.windSpeed = wind
        landscape.context.weather.setRain(rain)
        setHour(hour)
    }

    fun start() {
        // The app's part of showing the landscape's action list: once now, then on each change.
        showActions()
        landscape.onActionsChange.add(::showActions)
        arena.init(landscape)
        arena.attach(landscape)
        // Loads for at most 60 s of simulated time, which is 1500 frames of 40 ms; if loading has
        // not finished, check throws IllegalStateException.
        while (!arena.isAttached && timeMs < PRELOAD_LIMIT_MS) advance(FRAME_MS)
        check(arena.isAttached) { "the village did not load" }
        // In the engine's debug mode the scripts also log each command as it starts.
        if (Platform.isDebug) arena.container.children.filterIsInstance<SpineActor>().forEach { it.isDebugMode = true }
        arena.play(true)
    }

    private fun showActions() = p("actions: " + landscape.seasonalActions.getActions().joinToString(" ") { it.getId() })

    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            // Splits the time into frame-sized ticks: 100 ms runs as 40, 40 and 20.
            val step = minOf(FRAME_MS, left)
            timeMs += step
            arena.tick(step)
            left -= step
        }
    }

    /** Runs one command line; false when the host is to stop. */
    fun command(line: String): Boolean {
        // A blank line trims to one empty word, which matches the empty case and does nothing.
        val words = line.trim().split(Regex("\\s+"))
        val arg = words.getOrNull(1)
        // Arguments fall back when missing or unparsable. wait takes seconds, so "wait 2.5"
        // advances 2500 ms and a plain "wait" advances 1 s. Any other unknown word is offered to
        // the arena as a special event.
        when (words[0]) {
            "" -> {}
            "quit" -> return false
            "wait" -> advance(((arg?.toFloatOrNull() ?: 1f) * 1000).toLong())
            "season" -> landscape.context.model.seasonModel.seasonId = arg ?: "summer"
            "wind" -> landscape.context.windSpeed = arg?.toFloatOrNull() ?: 0f
            "rain" -> landscape.context.weather.setRain(arg == "on")
            "hour" -> setHour(arg?.toIntOrNull() ?: 12)
            "tap" -> tap(arg ?: "")
            "shot" -> arena.shotController.playShot(arg ?: "")
            "track" -> arena.shotController.playTrack(arg ?: "")
            "ignore" -> Platform.ignoreActors.value = arg == "on"
            else -> if (!arena.specialEvent(words[0])) p("event \"${words[0]}\" refused")
        }
        return true
    }

    fun stop() {
        arena.detach()
        arena.dispose()
        p("village disposed")
    }

    fun run(input: BufferedReader) {
        start()
        while (true) {
            val line = input.readLine() ?: break
            if (!command(line)) break
        }
        stop()
    }

    private fun tap(name: String) {
        val actor = arena.container.getChildByNameOrNullRecursive(name) as? WalkActor
        if (actor == null) {
            p("no actor \"$name\" to tap")
            return
        }
        // The tap lands at the actor's screen position.
        actor.onTap.dispatch(RsMotionEvent(actor.screenX, actor.screenY))
    }

    private fun setHour(hour: Int) {
        // The hour is set in UTC with minutes at 0; the seconds and milliseconds of the moment are
        // kept.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = landscape.context.moment.time
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, 0)
        landscape.context.moment.time = calendar.timeInMillis
    }

    companion object {
        const val FRAME_MS = 40L
        const val PRELOAD_LIMIT_MS = 60_000L
    }
}

/**
 * Options: --season S, --wind N, --rain on|off, --hour H; --demo (the engine's demo mode, in which the actors
 * stay unstarted and the snowman is shown, as shots want); --debug (the engine's debug mode: each command is
 * logged as it starts, and the debug markers are shown). Commands come from standard input.
 */
fun main(args: Array<String>) {
    // Returns the word after --name, or null when the flag is absent or last.
    fun option(name: String) = args.indexOf("--$name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    Platform.isDemo = "--demo" in args
    Platform.isDebug = "--debug" in args
    val host = VillageHost(
        option("season") ?: "summer",
        option("wind")?.toFloatOrNull() ?: 0f,
        option("rain") == "on",
        option("hour")?.toIntOrNull() ?: 12,
    )
    // Standard input drives the host until end of input or quit.
    host.run(BufferedReader(InputStreamReader(System.`in`)))
}
