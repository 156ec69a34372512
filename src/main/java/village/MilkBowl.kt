/*
 * Keeps one bowl actor beside nav node 2, and the frame of its full_to_empty animation shows how
 * much milk is left. getOrCreateBowl builds and loads the actor once. In the load callback,
 * ensureBowl resets the animation, places the bowl and registers the "milk_bowl" event; removeBowl
 * undoes all of this and drops the actor. Setting fill needs the track that ensureBowl's callback
 * creates.
 */
package village

import spine.SpineActor
import rs.lib.mp.spine.SpineTrackEntry
import events.EventBus
import geom.Point
import kotlin.math.max
import kotlin.math.min

class MilkBowl(private val arena: VillageArena) {
        private var bowl: SpineActor? = null
        var busy = false
        private lateinit var fullToEmptyTrack: SpineTrackEntry

        /**
         * Clamped to 0..1 and shown as a track time of (1 - fill) seconds, floored to a 30 fps
         * frame: fill 0.25 gives 22.5, floored to 22, so 22/30 s. Setting the current value again
         * returns before clamping.
         */
        var fill: Float = 1f
            set(value) {
                if (field == value) return
                field = min(1f, max(0f, value))
                // track time snapped to a 30 fps frame
                fullToEmptyTrack.setTrackTime(((1f - field) * 30).toInt() / 30f)
            }

        fun ensureBowl() {
                getOrCreateBowl { bowl: SpineActor ->
                        if (bowl.parent != null) {
                                arena.rootContainer.removeChild(bowl)
                        }

                        // A zero mix and a stopped track let the fill setter jump straight to any
                        // frame.
                        bowl.spine.setDefaultMix(0f)
                        fullToEmptyTrack = bowl.spine.setAnimation(0, "full_to_empty", false)
                        fullToEmptyTrack.stop()
                        fill = 1f

                        bowl.setWorldPositionXZ(arena.navTrace.node(2).position() + bowlSize)
                        bowl.worldY = 2f
                        bowl.visible = true
                        arena.rootContainer.addChild(bowl)

                        arena.eventBus.add(
                                EventBus.Event("milk_bowl", null, enabled = true)
                        )
                }
        }

        fun isBowlLoaded(): Boolean {
                return bowl?.parent != null
        }

        fun hasContent(): Boolean {
                return fill > 0f
        }

        /**
         * Does nothing when there is no bowl; the event is removed by the same name that
         * ensureBowl registered.
         */
        fun removeBowl() {
                bowl?.let { bowl ->
                        if (bowl.parent != null) {
                                arena.rootContainer.removeChild(bowl)
                        }
                        bowl.dispose()
                        this.bowl = null

                        arena.eventBus.remove("milk_bowl")
                }
        }

        fun getOrCreateBowl(
                callback: ((SpineActor) -> Unit)? = null
        ): SpineActor {
                val bowl = bowl
                if (bowl != null) {
                        if (bowl.isLoaded()) {
                                callback?.invoke(bowl)
                        } else {
                                // Not loaded yet, so the callback runs once, on the next load
                                // signal.
                                bowl.loadSignal.once {
                                        callback?.invoke(bowl)
                                }
                        }
                        return bowl
                }

                val newBowl = SpineActor(arena.pig)
                newBowl.name = "bowl"
                newBowl.skinName = "grandma"
                newBowl.defaultSkin = newBowl.skinSet
                newBowl.setSkeletonFiles(arrayOf("${newBowl.name}.skel"))
                newBowl.setAnimationName("animation")
                newBowl.setScale(0.78f)
                // Stored before loading starts, so a call made during loading reuses this actor
                // instead of creating another.
                this.bowl = newBowl
                newBowl.onLoaded {
                        callback?.invoke(newBowl)
                }
                // Nothing else loads the bowl: it joins the scene only in ensureBowl's callback.
                newBowl.load { }
                return newBowl
        }

        // Other forms callers use. Each one forwards.

        fun detach() = removeBowl()

        fun isOut(): Boolean = isBowlLoaded()

        fun isBusy(): Boolean = busy

        fun hasMilk(): Boolean = hasContent()

        fun placeOut() = ensureBowl()

        companion object {
                private val bowlSize = Point(43f, 55f)
                // The second value of bowlSize minus 20, so 55 - 20 = 35.
                val bowlY: Float = bowlSize.values()[1] - 20f
        }
}
