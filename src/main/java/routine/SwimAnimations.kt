/*
 * A fixed set of the five swim clip names; getNames returns the same set on every call.
 */
package routine

/** The grandpa's swimming clips. */
object SwimAnimations {
    private val names = setOf(
        "swimming/get_into_water",
        "swimming/swim",
        "swimming/swim_turn",
        "swimming/idle",
        "swimming/get_out_of_water"
    )

    fun getNames(): Set<String> = names
}
