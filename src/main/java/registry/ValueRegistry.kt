/*
 * Keeps one fixed map from Human to an x offset. All three getters return that same map, so a
 * Human missing from it gives null on lookup.
 */
package registry

import village.Human

/**
 * Fixed per-person values of the village: where each one sits on the bench, as an x offset
 * from the bench node (34).
 */
object ValueRegistry {
    private val offsets: Map<Human, Number> = mapOf(
        Human.GRANDPA to -60f,
        Human.GRANDMA to 60f,
    )

    fun getOffsets(): Map<Human, Number> = offsets

    fun getHumanHeights(): Map<Human, Number> = getOffsets()

    fun xPositions(): Map<Human, Number> = getOffsets()
}
