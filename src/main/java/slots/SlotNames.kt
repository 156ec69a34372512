/*
 * One fixed list of eight slot names, returned by all() as the same list each time.
 */
package slots

/** Slots of the human skeletons that take the holiday tint. */
object SlotNames {
    private val names = listOf("head", "body", "arm_left", "arm_right", "leg_left", "leg_right", "hat", "shadow")

    fun all(): List<String> = names
}
