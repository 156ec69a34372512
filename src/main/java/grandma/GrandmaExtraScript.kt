/*
 * Plays grandma's idle clip twice where she stands and finishes on the first onReset.
 */
package grandma

/**
 * The extra (debug) grandma script: she stands where she is, plays her idle twice and ends.
 */
class GrandmaExtraScript : GrandmaActivity("grandma_extra") {
    override fun doStart() {
        super.doStart()
        addPlayAnimation("idle/default")
        addPlayAnimation("idle/default")
    }

    override fun onReset() {
        finish()
    }
}
