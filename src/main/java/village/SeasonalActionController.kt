/*
 * Keeps the array of landscape actions offered for the current season and reports each rebuild
 * through landscape.onActionsChange. start records the season id, subscribes to context changes
 * and builds the first array, and onContextChange rebuilds only when a season or full change
 * really alters the id. The filter keeps manifest order: each id named in it except "snowball"
 * passes only if its SeasonalRegistry entry lists the current season, "snowball" needs winter, and
 * any other id always passes. currentSeasonId is lateinit, so start must run before any rebuild or
 * change handling.
 */
package village

import rs.core.event.DeltaEvent
import rs.core.event.Event
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

class SeasonalActionController(
    private val landscape: Landscape
) {
    /**
     * season id
     */
    lateinit var currentSeasonId: String

    /**
     * Empty until the first rebuild; getActions returns this array itself.
     */
    private var actions: Array<LandscapeAction> = emptyArray()

    val seasonModel
        get() = landscape.context.model.seasonModel

    fun getActions(): Array<LandscapeAction> {
        return actions
    }

    /**
     * An id missing from SeasonalRegistry.activities, or mapped to something other than
     * SeasonalInfo, fails the cast and throws.
     */
    private fun isGrandpaUnlocked(actionId: String): Boolean {
        val actionInfo = SeasonalRegistry.activities[actionId] as SeasonalInfo
        return actionInfo.seasons.contains(currentSeasonId)
    }

    fun subscribeContext() {
        landscape.context.onChange.add(::onContextChange)
    }

    fun start() {
        currentSeasonId = seasonModel.seasonId
        landscape.context.onChange.add(::onContextChange)
        rebuildActions()
    }

    private fun onContextChange(event: Event?) {
        val delta = (event as DeltaEvent).delta as LandscapeContextDelta
        // Example: a change from "summer" to "winter" rebuilds and dispatches, while a season
        // delta whose id still matches currentSeasonId does neither, so listeners are not told of
        // an unchanged list.
        if (delta.all || delta.season) {
            val newSeason = seasonModel.seasonId
            if (currentSeasonId != newSeason) {
                currentSeasonId = newSeason
                rebuildActions()
            }
        }
    }

    private fun rebuildActions() {
        val list = ArrayList<LandscapeAction>()
        // checkNotNull throws IllegalStateException when the manifest has no actions array.
        val allActions = checkNotNull(landscape.info.getManifest().actions)
        for (action: LandscapeAction in allActions) {

            // Kept actions are added in manifest order; "duck" and "swim" share the
            // grandpa_swimming entry.
            when (action.getId()) {

                "snowman" -> {
                    if (isGrandpaUnlocked("grandpa_snowman")) {
                        list.add(action)
                    }
                }
                "sunbathe" -> {
                    if (isGrandpaUnlocked("grandpa_sunbathe")) {
                        list.add(action)
                    }
                }
                "artist" -> {
                    if (isGrandpaUnlocked("grandpa_artist")) {
                        list.add(action)
                    }
                }
                "scythe" -> {
                    if (isGrandpaUnlocked("grandpa_mow")) {
                        list.add(action)
                    }
                }
                "sleigh" -> {
                    if (isGrandpaUnlocked("grandpa_pig_sledding")) {
                        list.add(action)
                    }
                }
                "tamburin" -> {
                    if (isGrandpaUnlocked("grandpa_shaman")) {
                        list.add(action)
                    }
                }
                "ski" -> {
                    if (isGrandpaUnlocked("grandpa_ski")) {
                        list.add(action)
                    }
                }
                "duck" -> {
                    if (isGrandpaUnlocked("grandpa_swimming")) {
                        list.add(action)
                    }
                }
                "swim" -> {
                    if (isGrandpaUnlocked("grandpa_swimming")) {
                        list.add(action)
                    }
                }
                "spade" -> {
                    if (isGrandpaUnlocked("grandpa_digging")) {
                        list.add(action)
                    }
                }
                "snowball" -> {
                    // Snowball has no registry entry here: the winter season id alone decides it.
                    if (currentSeasonId == "winter") {
                        list.add(action)
                    }
                }
                "mushroom" -> {
                    if (isGrandpaUnlocked("grandpa_mushrooms")) {
                        list.add(action)
                    }
                }
                "skating" -> {
                    if (isGrandpaUnlocked("grandpa_ice_skating")) {
                        list.add(action)
                    }
                }
                else -> {
                    list.add(action)
                }
            }
        }
        // A new array replaces the old one, so an array got earlier from getActions keeps its old
        // contents. The dispatch comes after the assignment so listeners read the new list.
        actions = list.toTypedArray()
        landscape.onActionsChange.dispatch()
    }
}
