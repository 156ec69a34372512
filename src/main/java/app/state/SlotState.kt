/*
 * Passes the slot and attachment names straight to setAttachment and finishes in start, without
 * waiting a frame.
 */
package app.state

/** Shows [attachment] in skeleton slot [slot] ("" empties the slot). */
class SlotState(private val slot: String, private val attachment: String) : ScriptCommand() {
    override val type: String
        get() = "slot($slot=$attachment)"

    override fun start() {
        getScript().getSpineObject().setAttachment(slot, attachment)
        finish()
    }
}
