package ai

/**
 * A behaviour-tree node a script can run as its AI (LandscapeScript.setBehaviorTree): started once,
 * done when it has finished. A two-actor duet (app.scene.DualActorScript) is one.
 */
interface AiNode {
    val isDone: Boolean

    fun start()

    fun finish()
}
