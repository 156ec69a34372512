// Stand-in for the engine's spine runtime: a skeleton's skin and slot attachments.
package rs.lib.mp.spine

import rs.core.p

class SpineSkeleton(private val data: SpineStateData) {
    var skin: String? = null
        private set
    /** Attachments set on slots since the last setup pose; "" hides the slot. */
    val attachments = HashMap<String, String>()

    fun setSkin(name: String?) {
        if (name != skin && data.skeletonName != null) p("spine ${data.skeletonName}: skin $name")
        skin = name
    }

    fun setToSetupPose() {
        attachments.clear()
    }

    fun setAttachment(slot: String, attachment: String) {
        attachments[slot] = attachment
    }
}
