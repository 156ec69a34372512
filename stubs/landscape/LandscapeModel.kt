// Stand-in for the engine's landscape model: context, view, stored info and rendering services of one landscape.
package landscape

import landscape.LandscapeView
import rs.core.event.SimpleSignal
import landscape.LandscapeContext
import landscape.LandscapeInfo

open class LandscapeModel {
    val context = LandscapeContext()
    val view = LandscapeView(this)
    val info = LandscapeInfo()
    val projector = Projector(view)
    val onActionsChange = SimpleSignal()
    var dirPath = "landscape/village"
    val spriteFactory = SpriteFactory()
    val renderer get() = view.renderer
    val assetManager = AssetManager()

    @JvmName("viewFn")
    fun getView(): LandscapeView = view

    @JvmName("projectorFn")
    fun getProjector(): Projector = projector

    /** Makes display objects for spine actors. */
    class SpriteFactory

    /** Where asset files are read from. */
    class AssetManager(var root: String = "assets")
}
