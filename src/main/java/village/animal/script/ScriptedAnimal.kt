/*
 * Gives an animal actor a tracked body pose and its own background life. setPose records the pose
 * and plays the "<from>_to_<to>" clip with the idle loop queued behind it, or the idle loop alone;
 * PoseCommand wraps that as a queue command that waits for the clip. start() runs the life script
 * once the skeleton is loaded and clears busy so other scenes can take the animal; doScriptFinish
 * reruns the life when such a scene ends, unless the actor is being disposed. Level helpers map
 * the current spot type to its VillageLevel to give a hiding delay between levels.
 */
package village.animal.script

import action.ActionContext
import app.state.ScriptCommand
import village.LandscapeScript
import landscape.LandscapeView
import spine.SpineActor
import spot.SpotType
import village.map.VillageLevel

/**
 * An animal actor (dog, cat, cow): a [SpineActor] with a body pose. PoseType changes play the
 * "<from>_to_<to>" transition clip when the skeleton has one, then loop the pose's idle clip.
 */
open class ScriptedAnimal(view: LandscapeView?) : SpineActor(view) {
    /**
     * Only setPose changes it, so it always names the last pose asked for, even one set before the
     * skeleton loaded.
     */
    var currentPose: PoseType = PoseType.STAND
        private set

    /** The level (spot type) the animal stands on, for walk targets. */
    var levelId: SpotType.BenchSpot
        get() = spotType
        set(v) { setSpotType(v) }

    /** The village level the animal is on (its layer and the portals up and down). */
    val level: VillageLevel get() = villageArena.spotSystem().getLevelInfo(levelId)

    /** The activity the animal is walking to (set by the scene that sent it), or null. */
    var goingActivity: String? = null

    /** Time hidden while moving from its level to [id]: 1 s per layer in between, 0 on the same level. */
    fun getLevelChangeDelay(id: SpotType.BenchSpot): Long {
        // ANY on either side has no level, so it gives no delay, the same as staying on one level.
        if (id == levelId || id == SpotType.BenchSpot.ANY || levelId == SpotType.BenchSpot.ANY) return 0L
        val to = villageArena.spotSystem().getLevelInfo(id)
        // E.g. from ROAD (layer 0) to BACKYARD (layer 3): |3 - 0| * 1000 = 3000 ms.
        return kotlin.math.abs(to.layer - level.layer) * LEVEL_CHANGE_MS
    }

    /** Switches to [p] at once (no transition); returns the transition clip to play, if any. */
    open fun setPose(p: PoseType): String? {
        val from = currentPose
        currentPose = p
        poseName = p.clip
        // The pose and poseName are stored before this check, so an unloaded actor still keeps the
        // pose; a repeated pose changes no clip.
        if (!isLoaded || from == p) return null
        // E.g. SIT to STAND looks for "sit_to_stand".
        val transition = "${from.clip}_to_${p.clip}"
        val state = spineObject.state
        return if (state.hasAnimation(transition)) {
            // The transition plays once on track 0, and the idle loop is queued behind it with no
            // delay, so it follows without a gap.
            state.setAnimation(0, transition, false)
            if (state.hasAnimation("idle/${p.clip}")) state.addAnimation(0, "idle/${p.clip}", true, 0f)
            transition
        } else {
            // Without a transition the idle loop starts at once; the null return makes PoseCommand
            // finish immediately.
            if (state.hasAnimation("idle/${p.clip}")) state.setAnimation(0, "idle/${p.clip}", true)
            null
        }
    }

    /** A queue command that changes the pose and ends when the transition clip is over. */
    fun createPoseCommand(p: PoseType): ScriptCommand = PoseCommand(p)
    /**
     * poseCommand and createPoseScript give the same command as createPoseCommand.
     */
    fun poseCommand(p: PoseType): ScriptCommand = createPoseCommand(p)
    fun createPoseScript(p: PoseType): ScriptCommand = createPoseCommand(p)

    /**
     * Starts the animal's own life: the idle clip of its pose, then its [createLifeScript]. The life
     * script leaves the animal free (whenFree callers replace it at once); when another script that
     * held the animal ends, the life starts over.
     */
    open fun start() {
        whenLoaded {
            setPose(currentPose)
            // living is set before runLife, so doScriptFinish only restarts lives that start() has
            // begun.
            living = true
            runLife()
        }
    }

    private var living = false
    /**
     * Set before super.dispose, so scripts that end during disposal do not start a new life.
     */
    private var disposing = false
    /**
     * Kept so doScriptFinish can tell the life's own end apart from the end of a script that
     * replaced it.
     */
    private var lifeScript: LandscapeScript? = null

    /** The script of the animal's own life; null: it just stands in its pose. */
    protected open fun createLifeScript(): LandscapeScript? = null

    private fun runLife() {
        // A null life script leaves the animal standing in its pose with no script.
        runAsLife(createLifeScript() ?: return)
    }

    /** Runs [life] as the animal's own life: it holds the animal but leaves it free for others. */
    protected fun runAsLife(life: LandscapeScript) {
        lifeScript = life
        runScript(life)
        // Only when the life really became the current script is the actor marked free, so
        // whenFree callers can replace it at once.
        if (script === life) setBusy(false)
    }

    override fun doScriptFinish(script: ActionContext) {
        // A new life starts only when a script other than the life ended and nothing else holds
        // the actor, and never once disposal has begun.
        if (living && !disposing && !isDisposed && script !== lifeScript && this.script == null) runLife()
    }

    override fun dispose() {
        disposing = true
        super.dispose()
    }

    /** Debug entry of the arena's "test_*" events: re-enters the current pose. */
    open fun startTest() {
        // Waits until no script holds the animal, then restarts its life.
        whenFree { start() }
    }

    companion object {
        const val LEVEL_CHANGE_MS = 1000L
    }
}

/** Changes the animal's pose; finishes when the transition clip on track 0 completes. */
open class PoseCommand(val pose: PoseType) : ScriptCommand() {
    /**
     * The clip setPose started, or null when there was none.
     */
    private var transition: String? = null

    override fun getLabel(): String = "pose_" + pose.clip

    override fun start() {
        val animal = getScript().getSpineActor() as ScriptedAnimal
        transition = animal.setPose(pose)
        // With no transition clip there is nothing to wait for, so the command ends in its start.
        if (transition == null) finish()
    }

    override fun update(dt: Float) {
        val entry = getScript().getSpineActor().tracks[0]
        // Ends once track 0 is empty, plays some other clip, or the transition has completed.
        if (entry == null || entry.animationName != transition || entry.isComplete()) finish()
    }
}
