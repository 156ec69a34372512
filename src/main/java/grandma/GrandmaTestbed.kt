/*
 * A debug activity that sets flag 1 at construction and, on start, only queues an exit.
 */
package grandma

class GrandmaTestbed : GrandmaActivity("grandma_testbed") {
    companion object {}

    init {
        setFlags(1)
        setDebugMode(true)
    }

    override fun onStart() {
        stopActor()
        setupActors()
    }

    fun setupActors() {
        setPhase(2)
        enqueue(createExitAction())
    }

}
