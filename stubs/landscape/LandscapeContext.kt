// Stand-in for the engine's landscape context: season, weather, wind, local time and location, with change events.
package landscape

import location.LocationInfo
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * One state, reached by several paths: context.model.seasonModel.seasonId = context.seasonModel.season =
 * context.seasonState.seasonId = context.appearance.season.value = view.model.season.value.
 * Every change is sent to [onChange] as a DeltaEvent carrying a LandscapeContextDelta.
 */
class LandscapeContext {
    var id = "village"
    val onChange = Signal<DeltaEvent?>()
    val model = ContextModel(this)
    val locationInfo = LocationInfo()
    val environment = Environment()
    val tint = Tint()

    /** Signed wind speed in m/s; the sign is the direction. */
    var windSpeed = 0f
        set(value) {
            if (field == value) return
            field = value
            changed(LandscapeContextDelta(wind = true))
        }

    val seasonModel get() = model.seasonModel
    val seasonState get() = model.seasonModel
    val appearance get() = model
    val weather get() = model.weather
    val moment get() = model.moment

    fun changed(delta: LandscapeContextDelta) {
        onChange.dispatch(DeltaEvent("change", delta))
    }
}

class ContextModel(context: LandscapeContext) {
    val seasonModel = SeasonModel(context)
    val weather = Weather(context)
    val moment = Moment(context)
    val season get() = seasonModel
    /** The landscape code shown to the user is the season id. */
    val landscapeInfo get() = seasonModel
}

class SeasonModel(private val context: LandscapeContext) {
    var seasonId = "summer"
        set(value) {
            if (field == value) return
            field = value
            context.changed(LandscapeContextDelta(season = true))
        }
    val season get() = seasonId
    val value get() = seasonId

    fun getCode(): String = seasonId
}

/** GMT time in ms and the local offset; local time = time + offset. */
class Moment(private val context: LandscapeContext) {
    var time = System.currentTimeMillis()
        set(value) {
            field = value
            context.changed(LandscapeContextDelta(time = true))
        }
    var timeZoneOffsetMs = 0L
        set(value) {
            field = value
            context.changed(LandscapeContextDelta(time = true))
        }
    val localTime get() = time + timeZoneOffsetMs
}

class Weather(private val context: LandscapeContext) {
    val onChange = Signal<Any?>()
    val temperature = Temperature()
    val apparent = Apparent()
    val sky = Sky()
    val current get() = sky
    val precipitation get() = sky.precipitation

    /** Call after changing any part, so listeners hear of it. */
    fun changed() {
        onChange.dispatch(this)
        context.changed(LandscapeContextDelta(weather = true))
    }

    fun setRain(rain: Boolean) {
        sky.precipitation.mode = if (rain) "rain" else "no"
        changed()
    }

    class Temperature(var isProvided: Boolean = false, var value: Float = 0f)

    class Apparent {
        val temperature = Temperature()
    }

    class Sky {
        val cover = Cover()
        val precipitation = Precipitation()
        var severe = false

        fun isSevere(): Boolean = severe
    }

    /** Cloud cover, e.g. "clear", "partlyCloudy", "overcast". */
    class Cover(var mode: String = "clear")

    /** "no", "rain", "snow" or "hail". */
    class Precipitation(var mode: String = "no") {
        fun isRain(): Boolean = mode == "rain"

        fun isFalling(): Boolean = mode != "no"
    }
}

class Environment {
    val light = Light()

    class Light {
        var level = 1.0
            private set

        fun setLevel(value: Double) {
            level = value
        }
    }
}

class Tint {
    var color = 0xffffff
        private set

    fun setColor(value: Int) {
        color = value
    }
}
