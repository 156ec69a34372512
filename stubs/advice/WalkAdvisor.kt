// Stand-in for the engine's walk advisor: says when the weather is too bad for a walk.
package advice

import landscape.LandscapeView

class WalkAdvisor(private val view: LandscapeView) {
    /** Severe sky, or a known temperature below -20 °C or above 35 °C. */
    fun advisesAgainst(): Boolean {
        val weather = view.context.weather
        val t = weather.temperature
        return weather.sky.isSevere() || (t.isProvided && (t.value < -20f || t.value > 35f))
    }
}
