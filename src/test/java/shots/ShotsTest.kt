package shots

import example.VillageHost
import org.junit.Test
import spine.SpineActor

class ShotsTest {
    private fun desc(a: SpineActor): String {
        val e = if (a.isLoaded) a.spineObject.state.getCurrent(0) else null
        return "${a.name} x=${a.worldX} z=${a.worldZ} dir=${a.direction} vis=${a.visible} script=${a.script} anim=${e?.animationName}@${e?.trackTime}"
    }

    @Test
    fun probe() {
        for (cmd in listOf("shot village_summer", "shot village_new_year", "track summer", "track winter", "track autumn")) {
            val host = VillageHost(season = if (cmd.contains("new_year") || cmd.contains("winter")) "winter" else "summer")
            host.command("ignore on")
            host.start()
            host.advance(500)
            val a = host.arena
            println("==== $cmd")
            try {
                host.command(cmd)
                host.advance(100)
                listOf(a.grandpa, a.grandma, a.dog, a.cat, a.cow, a.horse).forEach { println(desc(it)) }
                host.advance(4000)
                println("-- 4s later")
                listOf(a.grandpa, a.grandma, a.dog, a.cat, a.cow, a.horse).forEach { println(desc(it)) }
                println("mist " + host.landscape.scene.effects.mist.enabled)
            } catch (e: Throwable) { e.printStackTrace(System.out) }
            host.command("ignore off")
            host.stop()
        }
    }
}
