/*
 * Queue step that sets the dog's mouth state and finishes within start.
 */
package app.behavior.scene

import app.state.ScriptCommand

/** Queue step that gives the dog its bone ([hasBone]) or takes it away, then ends at once. */
class BoneState(private val hasBone: Boolean) : ScriptCommand() {
    override fun getLabel(): String = "boneState"

    override fun start() {
        // Throws ClassCastException if the script's actor is not a Dog.
        val dog = getScript().getSpineActor() as Dog
        dog.boneState = if (hasBone) Dog.BoneState.BONE else Dog.BoneState.NONE
        // Taking the bone also drops the bone target.
        if (!hasBone) dog.bone = null
        finish()
    }
}
