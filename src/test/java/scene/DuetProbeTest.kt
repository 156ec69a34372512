package scene

import example.VillageHost
import org.junit.Test
import spine.SpineActor
import village.LandscapeScript

class DuetProbeTest {
    private fun chain(s: Any?, depth: Int = 0): String {
        if (s == null || depth > 5) return ""
        var out = s.javaClass.simpleName + (if ((s as action.ActionContext).isFinished()) "(fin)" else "")
        if (s is LandscapeScript) {
            val c = s.commandQueue.getCurrent()
            out += "[" + c.javaClass.simpleName
            if (c is command.ScriptCommandWrapper) {
                val f = c.javaClass.declaredFields.first { action.ActionContext::class.java.isAssignableFrom(it.type) }
                f.isAccessible = true; out += ">" + chain(f.get(c), depth + 1)
            }
            out += "]"
        }
        return out
    }

    private fun desc(a: SpineActor): String =
        "${a.name}@(${a.worldX.toInt()},${a.worldZ.toInt()}) tr=${a.tracks[0]?.animationName} ${chain(a.script)}"

    @Test
    fun probe() {
        val evs = System.getProperty("ev") ?: return
        for (ev in evs.split(";")) {
            println("##### $ev")
            platform.Platform.ignoreActors.value = System.getProperty("ign") != null
            val host = VillageHost()
            host.start()
            host.advance((System.getProperty("pre") ?: "0").toLong())
            ev.split(",").forEach { host.command(it) }
            val arena = host.arena
            val n = (System.getProperty("n") ?: "60").toInt()
            val step = (System.getProperty("step") ?: "1000").toLong()
            var last = ""
            try {
                repeat(n) {
                    host.advance(step)
                    val d = listOf(arena.grandpa, arena.grandma, arena.dog, arena.cat, arena.cat2).joinToString(" | ") { desc(it) }
                    if (d != last) println("t=${host.timeMs} " + d)
                    last = d
                }
            } catch (e: Throwable) { e.printStackTrace(System.out) }
            host.stop()
        }
    }
}
