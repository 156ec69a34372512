package app.behavior.scene

import village.animal.script.PoseType

/**
 * By the bench while grandpa plays: the dog sits and howls along after 0-5 s pauses, and stands
 * up and ends once the music stops.
 */
class MusicBenchAction : DogScript() {
    override fun doStart() {
        super.doStart()
        setPose(PoseType.SIT)
    }

    override fun onReset() {
        if (!getSceneTimeline().isSet("music_play")) {
            setPose(PoseType.STAND)
            addCallback { finish() }
            return
        }
        enqueueWait(randomStream.nextLong(5000L))
        enqueue(HowlAction(1))
    }
}
