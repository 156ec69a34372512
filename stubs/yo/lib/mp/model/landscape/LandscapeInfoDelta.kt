// Stand-in for the engine's landscape info change: which stored key changed.
package yo.lib.mp.model.landscape

class LandscapeInfoDelta(val key: String)
