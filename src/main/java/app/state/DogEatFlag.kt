/*
 * Posts a sticky "dog_eats" event with the script as its source, or removes events of that name,
 * on the scene timeline's bus; it finishes in start either way.
 */
package app.state

import events.EventBus

/** Sets or clears the village's "dog_eats" mark (a sticky event on the scene bus). */
class DogEatFlag(private val eating: Boolean) : ScriptCommand() {
    override val type: String
        get() = "dogEat($eating)"

    override fun start() {
        val bus = getScript().getSceneTimeline()
        if (eating) {
            bus.post(EventBus.Event("dog_eats", getScript(), sticky = true))
        } else {
            bus.removeEvent("dog_eats")
        }
        finish()
    }
}
