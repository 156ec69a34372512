/*
 * Cat sub-script: sits, plays one sit clip when isEnabled, then queues FinishState so it ends;
 * isEnabled is read only in doStart.
 */
package app.behavior.pets

import app.state.FinishState
import village.animal.script.PoseType

/**
 * Sub-script: the cat sits down and, when [isEnabled], stays for one "sit/default" beat; then the
 * script ends. Disabled, it only takes the sitting pose.
 */
class Sit : CatScript() {
    var isEnabled = true

    override fun doStart() {
        super.doStart()
        setPose(PoseType.SIT)
        if (isEnabled) {
            playAnimation("sit/default")
        }
        enqueue(FinishState())
    }
}
