// Stand-in for the engine's landscape context change: which parts of the context changed.
package yo.lib.mp.gl.landscape.context

class LandscapeContextDelta(
    var all: Boolean = false,
    var season: Boolean = false,
    var wind: Boolean = false,
    var weather: Boolean = false,
    var time: Boolean = false
)
