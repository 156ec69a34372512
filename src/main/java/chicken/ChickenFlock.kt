/*
 * Builds a fixed row of chicken actors in the arena's container, one per YARD_X entry, and hides
 * or shows them by season. start creates them once, and update is called again when the season
 * changes. dispose disposes them and empties the list, so start can build them anew.
 */
package chicken

import landscape.LandscapeView
import spine.SpineActor
import village.VillageLandscape

/**
 * The chickens by the house: a few small actors that peck around their yard. They are not in the
 * arena's actor list; the arena starts them, refreshes them on a season change and disposes them.
 * They are shown (and loaded and ticked) in the arena's container.
 */
class ChickenFlock(private val view: LandscapeView) {
    private val chickens = mutableListOf<SpineActor>()

    /** Creates the chickens at their yard spots, facing alternately. */
    fun start() {
        // A second start while chickens exist would otherwise add duplicates to the container.
        if (chickens.isNotEmpty()) return
        for ((i, x) in YARD_X.withIndex()) {
            val chicken = SpineActor(view)
            chicken.name = "chicken$i"
            chicken.skeletonFiles = arrayOf("chicken.skel")
            chicken.defaultAnimation = "peck"
            chicken.worldX = x
            chicken.worldZ = YARD_Z
            // Alternates facing: indexes 0 and 2 get 1, index 1 gets 2.
            chicken.direction = if (i % 2 == 0) 1 else 2
            chickens.add(chicken)
            (view.getLandscape() as VillageLandscape).getArena().container.addChild(chicken)
        }
        // Applies the season at once, so in winter new chickens are hidden from their first frame.
        update()
    }

    /** Chickens stay in the henhouse in winter. */
    fun update() {
        val winter = view.getLandscape().context.model.seasonModel.seasonId == "winter"
        for (chicken in chickens) chicken.isVisible = !winter
    }

    fun dispose() {
        chickens.forEach { it.dispose() }
        chickens.clear()
    }

    companion object {
        val YARD_X = floatArrayOf(-820f, -760f, -700f)
        const val YARD_Z = 520f
    }
}
