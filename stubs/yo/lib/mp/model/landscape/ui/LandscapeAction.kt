// Stand-in for the engine's landscape action: an entry of the landscape manifest's action list.
package yo.lib.mp.model.landscape.ui

class LandscapeAction(private val id: String) {
    fun getId(): String = id
}
