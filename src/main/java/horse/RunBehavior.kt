/*
 * On start, adds one horse walk script along route, without the cart, and finishes on the first
 * onReset. The actor must be a Horse, or the cast throws.
 */
package horse

import village.Activity

/**
 * Shot walk of the horse along route [route] (see Horse.createWalkScript), without the cart.
 */
class RunBehavior(private val route: Int) : Activity("horse_run") {
    /**
     * Only shown by toString; setName replaces it.
     */
    private var name = "horse_run"

    fun setName(value: String) {
        name = value
    }

    override fun doStart() {
        super.doStart()
        add((getSpineActor() as Horse).createWalkScript(route, false))
    }

    override fun onReset() {
        finish()
    }

    override fun toString(): String = "RunBehavior($name, route=$route)"
}
