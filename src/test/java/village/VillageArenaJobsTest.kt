package village

import example.VillageHost
import org.junit.Test
import rs.lib.mp.spine.SpineObject
import spine.SpineActor

class VillageArenaJobsTest {
    @Test
    fun probe() {
        val host = VillageHost()
        host.start()
        println("tractor visible " + host.arena.container.getChildByName("tractor")?.isVisible)
        platform.Platform.ignoreActors.value = true
        n4.Threads.main.advance(0)
        host.advance(1000)
        val a = host.arena
        println(a.container.children.map { it.name })
        val tree = a.container.getChildByName("tree_spn") as SpineActor
        val add = a.container.getChildByName("tree_add_spn") as SpineActor
        println("tree tracks " + tree.spineObject.state.getCurrent(0)?.animationName + " " + tree.spineObject.state.getCurrent(1)?.animationName + " a=" + tree.spineObject.state.getCurrent(1)?.alpha)
        println("add " + add.spineObject.state.getCurrent(0)?.animationName + " dir=" + add.direction)
        host.command("wind 10"); host.advance(100)
        println("tree a=" + tree.spineObject.state.getCurrent(1)?.alpha + " add " + add.spineObject.state.getCurrent(0)?.animationName + " ts=" + add.spineObject.state.getCurrent(0)?.timeScale + " dir=" + add.direction)
        host.command("season winter"); host.command("wind -20"); host.advance(100)
        println("tree a=" + tree.spineObject.state.getCurrent(1)?.alpha + " add " + add.spineObject.state.getCurrent(0)?.animationName + " ts=" + add.spineObject.state.getCurrent(0)?.timeScale + " dir=" + add.direction)
        host.command("rain on"); println("rain " + a.eventBus.isPlaying("rain"))
        host.command("rain off"); println("rain " + a.eventBus.isPlaying("rain"))
        println("tractor visible " + a.container.getChildByName("tractor")?.isVisible)
        host.command("ignore on"); host.advance(100)
        println("tractor visible " + a.container.getChildByName("tractor")?.isVisible + " " + a.container.children.map { it.name })
        println("tractor visible " + a.container.getChildByName("tractor")?.isVisible)
        a.setActorTraceVisible(a.tree, true); println(a.container.children.map { it.name })
        a.setActorTraceVisible(a.tree, false); println(a.container.children.map { it.name })
        a.setActorTraceVisible(a.tree, true); println(a.container.children.map { it.name })
        host.command("ignore off"); println("tractor visible " + a.container.getChildByName("tractor")?.isVisible); n4.Threads.main.advance(0)
        println("tractor visible " + a.container.getChildByName("tractor")?.isVisible)
        host.stop()
        try { a.dispose(); println("no throw") } catch (e: Exception) { println("throws $e") }
    }
}
