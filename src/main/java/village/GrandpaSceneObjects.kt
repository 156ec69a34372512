/*
 * Creates the Spine props of the grandpa landscape and places them in the arena's container. Each
 * load method builds a SpineLoadTask for one skeleton in grandpa.zip and passes the loaded
 * SpineObject to the caller only when the task succeeds uncancelled. The caller then hands that
 * object to an add method, which wraps it in a SpineActor, sets scale and world position from a
 * numbered arena location and adds the actor to the container; most add methods also pick a skin
 * or visibility from the current season id. The sausage and stick actors load through createSpine
 * instead and are cached on the arena.
 */
package village

import spine.SpineActor
import app.grandpa.SpineSetup
import geom.Point
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

/**
 * Keeps no state of its own: each property is a getter that reads through arena on every access,
 * so the methods act on the arena's current landscape and container.
 */
class GrandpaSceneObjects(private val arena: VillageArena) {
    private val sceneLayer
        get() = arena.container

    /**
     * Every load task here reads its skeleton from this archive, grandpa.zip in the landscape's
     * directory.
     */
    private val grandpaPath: String
        get() = landscape.dirPath + "/grandpa.zip"

    private val landscape: Landscape
        get() = arena.landscape

    private val spriteFactory
        get() = landscape.spriteFactory

    /**
     * Only builds the task and hooks its finish; nothing here starts it. On success onTreeLoaded
     * adds sound events to the state data before onLoaded runs, and a cancelled or failed task
     * never calls onLoaded.
     */
    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.assetManager, grandpaPath, "grandpa", arrayOf("tree.skel"))
        task.setOnFinishCallbackFun {
            onTreeLoaded(task, onLoaded, it)
        }
        return task
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.assetManager, grandpaPath, "grandpa", arrayOf("tree_add.skel"))
        task.setOnFinishCallbackFun {
            onTreeAddLoaded(task, onLoaded, it)
        }
        return task
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.assetManager, grandpaPath, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun {
            onWellLoaded(task, onLoaded, it)
        }
        return task
    }

    /**
     * A cached arena.sausageActor is reused: if it has loaded, onLoaded runs at once, otherwise it
     * waits on onLoadFinish. With no cached actor, createSpine builds one whose onLoaded runs only
     * if the arena is not disposed by then. The actor is returned at once in every case, possibly
     * still unloaded.
     */
    fun getOrLoadSosiska(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val result = arena.sausageActor
        if (result != null) {
            if (result.isLoaded()) {
                onLoaded?.invoke(result)
            }
            else {
                result.onLoadFinish.addOnce {
                    onLoaded?.invoke(result)
                }
            }
            return result
        }
        val created = createSpine("grandpa", "sosiska", "grandpa", "animation", 0.78124994f) { onLoaded?.invoke(it) }
        // Stored as soon as createSpine returns, before its load completes, so a second call
        // during loading takes the waiting branch above instead of building another actor.
        arena.sausageActor = created
        return created
    }

    /**
     * Same caching as getOrLoadSosiska, with arena.stickActor and the "stick" skeleton.
     */
    fun getOrLoadStick(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val result = arena.stickActor
        if (result != null) {
            if (result.isLoaded()) {
                onLoaded?.invoke(result)
            }
            else {
                result.onLoadFinish.addOnce {
                    onLoaded?.invoke(result)
                }
            }
            return result
        }
        val created = createSpine("grandpa", "stick", "grandpa", "animation", 0.78124994f) { onLoaded?.invoke(it) }
        arena.stickActor = created
        return created
    }

    /**
     * A null object returns at once, so loadSnowman's result can be passed straight in. Position
     * example: for location 8 at (100, 200), the offset gives (190, 120), so world X is 190 and
     * world Z is 120 + 1 = 121.
     */
    fun addSnowman(snowmanObject: SpineObject?) {
        snowmanObject ?: return
        val vector = arena.locations.getLocation(8).position
        val point = vector.add(Point(90f, -80f))
        val actor = SpineActor(spriteFactory, snowmanObject)
        actor.setName("snowman_spn")
        actor.setDefaultAnimation("idle")
        actor.setScale(0.78124994f)
        actor.setSortMode(1)
        actor.setWorldX(point.values[0])
        actor.setWorldY(0.0f)
        actor.setWorldZ(point.values[1] + 1)
        actor.updateTransform()
        sceneLayer.addChild(actor)
        val seasonContent = landscape.context.model.seasonModel
        // Visible only when the season id read here is "winter"; this method does not follow later
        // season changes.
        actor.setVisible(seasonContent.seasonId == "winter")
        snowmanObject.setDefaultMix(0f)
        snowmanObject.setPlaying(true)

        val spineSetup = SpineSetup.Companion
        spineSetup.prepare(snowmanObject)
        spineSetup.start(snowmanObject)
    }

    /**
     * Skins the stump by the current season id, then places it at location 35 with Z raised by 2
     * from the node.
     */
    fun addStump(stumpObj: SpineObject) {
        val season = landscape.context.model.seasonModel.seasonId
        stumpObj.getSkeleton().setSkin(season)
        stumpObj.getSkeleton().setToSetupPose()
        stumpObj.getState().setAnimation(0, "animation", true)
        val stumpPos = arena.locations.getLocation(35).position
        val actor = SpineActor(spriteFactory, stumpObj)
        actor.setDefaultAnimation("animation")
        actor.setName("stump_spn")
        actor.setScale(0.78124994f)
        actor.setWorldX(stumpPos.values[0])
        actor.setWorldY(0.0f)
        actor.setWorldZ(stumpPos.values[1] + 2)
        actor.updateTransform()
        sceneLayer.addChild(actor)
    }

    /**
     * Places the tree at location 8, skinned for the current season, and returns its actor; the
     * snowman and the storm leaves use the same location with Z one higher.
     */
    fun addTree(treeObj: SpineObject): SpineActor {
        val vector = arena.locations.getLocation(8).position
        val season = landscape.context.model.seasonModel.seasonId
        treeObj.getSkeleton().setSkin(season)
        val actor = SpineActor(spriteFactory, treeObj)
        actor.setName("tree_spn")
        actor.setDefaultAnimation("idle")
        actor.setScale(0.78124994f)
        actor.setWorldX(vector.values[0])
        actor.setWorldZ(vector.values[1])
        actor.updateTransform()
        sceneLayer.addChild(actor)
        treeObj.setDefaultMix(0.25f)
        treeObj.setPlaying(true)
        treeObj.getSkeleton().setToSetupPose()
        treeObj.setAttachmentColor("tree_shadow", arena.shadowColor)
        treeObj.getState().setAnimation(0, "idle", true)
        // Track 1 loops "idle_storm" over track 0's "idle" with alpha 0, so in Spine it adds
        // nothing to the pose until that track's alpha is raised.
        treeObj.getState().setAnimation(1, "idle_storm", true).setAlpha(0f)
        return actor
    }

    /**
     * Places the "tree_add" skeleton on the tree's location 8 with Z one above the tree's, playing
     * "storm_leaf" by default.
     */
    fun addStormLeaves(spineObject: SpineObject) {
        val vector = arena.locations.getLocation(8).position
        val treeAddSpn = SpineActor(spriteFactory, spineObject)
        treeAddSpn.setName("tree_add_spn")
        treeAddSpn.setDefaultAnimation("storm_leaf")
        treeAddSpn.setScale(0.78124994f)
        treeAddSpn.setWorldX(vector.values[0])
        treeAddSpn.setWorldY(0.0f)
        treeAddSpn.setWorldZ(vector.values[1] + 1)
        treeAddSpn.updateTransform()
        sceneLayer.addChild(treeAddSpn)
        val seasonContent = landscape.context.model.seasonModel
        // Shown only when the season id is "autumn" or "winter" at the time of this call.
        treeAddSpn.setVisible(seasonContent.seasonId in setOf("autumn", "winter"))
        spineObject.setDefaultMix(0f)
        spineObject.setPlaying(true)
        spineObject.setUseCulling(false)
    }

    /**
     * Skins the well by season, resets its pose, sets a color transform on its "well" slot and
     * places it at location 33 with Z raised by 2, like the stump.
     */
    fun addWell(wellObj: SpineObject) {
        val season = landscape.context.model.seasonModel.seasonId
        wellObj.getSkeleton().setSkin(season)
        wellObj.getSkeleton().setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(1.0f,1.0f,1.0f,1.0f,0f,0f,0f,0f))
        val tracePos = arena.locations.getLocation(33).position
        val actor = SpineActor(spriteFactory, wellObj)
        actor.setName("well_spn")
        actor.setDefaultAnimation("animation")
        actor.setScale(0.78124994f)
        actor.setWorldX(tracePos.values[0])
        actor.setWorldY(0.0f)
        actor.setWorldZ(tracePos.values[1] + 2)
        actor.updateTransform()
        sceneLayer.addChild(actor)
    }

    /**
     * Unlike the other loaders, this one listens on onFinishSignal and passes a non-null object: a
     * successful, uncancelled task with no object fails checkNotNull and throws
     * IllegalStateException. A cancelled or failed task calls nothing.
     */
    fun loadDoor(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.assetManager, grandpaPath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.addListener(object: EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                if (!task.isCancelled && task.isSuccess) {
                    onLoaded(checkNotNull(task.getObj()))
                }
            }

        })
        return task
    }

    /**
     * Builds a hidden actor that loads "$skeletonName.skel" from fileName itself; the actor is
     * returned before loading completes.
     */
    fun createSpine(fileName: String, skeletonName: String, atlasName: String, defAnimation: String, scale: Float, onLoaded: (SpineActor) -> Unit = { }): SpineActor {
        val actor = SpineActor(spriteFactory)
        actor.setVisible(false)
        actor.setName(skeletonName)
        actor.setFileName(fileName)
        actor.setAtlasName(atlasName)
        actor.setSkeletonNames(arrayOf("$skeletonName.skel"))
        actor.setDefaultAnimation(defAnimation)
        actor.setScale(scale)
        actor.load {
            // After loading, onLoaded runs first and the actor then joins arena.container; if the
            // arena is disposed by then, neither happens.
            if (!arena.isDisposed) {
                onLoaded(actor)
                arena.container.addChild(actor)
            }
        }
        return actor
    }

    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.assetManager, grandpaPath, "grandpa", arrayOf("snowman.skel"))
        task.setOnFinishCallbackFun {
            onSnowmanLoaded(task, onLoaded, it)
        }
        return task
    }

    fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, landscape.assetManager, grandpaPath, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun {
            onWoodLogLoaded(task, onLoaded, it)
        }
        return task
    }

    /** The house door at its node (2), in a "door_spn" actor like the well's, so its clips are ticked. */
    fun attachDoor(doorObj: SpineObject) {
        val doorPos = arena.locations.getLocation(2).position
        val actor = SpineActor(spriteFactory, doorObj)
        actor.setName("door_spn")
        actor.setScale(0.78124994f)
        actor.setWorldX(doorPos.values[0])
        actor.setWorldY(0.0f)
        actor.setWorldZ(doorPos.values[1])
        actor.updateTransform()
        sceneLayer.addChild(actor)
    }

    // Other forms callers use. Each one forwards.

    fun attachWell(wellObj: SpineObject) = addWell(wellObj)

    fun attachStump(stumpObj: SpineObject) = addStump(stumpObj)

    fun attachTree(treeObj: SpineObject): SpineActor = addTree(treeObj)

    fun attachTreeAdd(spineObject: SpineObject) = addStormLeaves(spineObject)

    fun attachSnowman(snowmanObject: SpineObject?) = addSnowman(snowmanObject)

    /** The stump's skeleton is the wood log ("wood_log.skel"). */
    fun loadStump(onLoaded: (SpineObject?) -> Unit): SpineLoadTask = loadWoodLog(onLoaded)

    fun load(fileName: String, skeletonName: String, atlasName: String, defAnimation: String, scale: Float, onLoaded: (SpineActor) -> Unit = { }): SpineActor =
        createSpine(fileName, skeletonName, atlasName, defAnimation, scale, onLoaded)

    fun createSausage(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor = getOrLoadSosiska(onLoaded)

    fun createStick(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor = getOrLoadStick(onLoaded)

    /** Runs fn once the stick is loaded and returns the stick. */
    fun requireStick(fn: () -> Unit): SpineActor = getOrLoadStick { fn() }

    /**
     * Each finish handler below returns without calling onLoaded when the task was cancelled or
     * failed, so on failure the caller hears nothing.
     */
    companion object {

        private fun onSnowmanLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, it: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) {
                return
            }
            onLoaded(task.getObj())
        }

        private fun onWellLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, it: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) {
                return
            }
            onLoaded(task.getObj())
        }

        private fun onTreeAddLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, it: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) {
                return
            }
            onLoaded(task.getObj())
        }

        private fun onTreeLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, it: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) {
                return
            }
            // A successful task with no object throws IllegalArgumentException here, so for the
            // tree onLoaded never receives null.
            val skeletonData = task.getObj() ?: throw IllegalArgumentException("Required value was null.")
            // set events
            val data = skeletonData.getStateData()
            // Adds "snd" events to the state data by name and number; one name can take several
            // entries, as shake_apple_tree_mega and shake_apple_tree_mega2 each get six.
            data.addEvent("kick_apple_tree", 57, "snd")
            data.addEvent("shake_apple_tree", 63, "snd")
            data.addEvent("shake_apple_tree_mega", 70, "snd")
            data.addEvent("shake_apple_tree_mega", 80, "snd")
            data.addEvent("shake_apple_tree_mega", 90, "snd")
            data.addEvent("shake_apple_tree_mega", 100, "snd")
            data.addEvent("shake_apple_tree_mega", 112, "snd")
            data.addEvent("shake_apple_tree_mega", 117, "snd")
            data.addEvent("shake_apple_tree_mega2", 69, "snd")
            data.addEvent("shake_apple_tree_mega2", 79, "snd")
            data.addEvent("shake_apple_tree_mega2", 89, "snd")
            data.addEvent("shake_apple_tree_mega2", 99, "snd")
            data.addEvent("shake_apple_tree_mega2", 111, "snd")
            data.addEvent("shake_apple_tree_mega2", 116, "snd")
            onLoaded(task.getObj())
        }

        private fun onWoodLogLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, it: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) {
                return
            }
            onLoaded(task.getObj())
        }
    }
}

/** The sausage prop of the arena's scenes (GrandpaSceneObjects.getOrLoadSosiska). */
fun VillageArena.createSausage(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor = sceneObjects.getOrLoadSosiska(onLoaded)

/** The stick prop of the arena's scenes (GrandpaSceneObjects.getOrLoadStick). */
fun VillageArena.createStick(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor = sceneObjects.getOrLoadStick(onLoaded)
