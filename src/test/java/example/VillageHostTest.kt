/*
 * Runs the example host over three console input lines and captures its standard output to check
 * the log it prints.
 */
package example

import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader

class VillageHostTest {
    @Test
    fun twoEventsStartTheirScenesAndOneFinishes() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // The output is redirected with autoflush, and finally restores the console even when run
        // throws.
        System.setOut(PrintStream(out, true))
        try {
            VillageHost().run(BufferedReader(StringReader("fish\nmilk\nwait 600\n")))
        } finally {
            System.setOut(console)
        }
        val log = out.toString()
        assertTrue(log, log.contains("start script: grandpa_fishing for grandpa"))
        assertTrue(log, log.contains("start script: grandma_milk_cow for grandma"))
        // The regex accepts either scene finishing, so the test does not depend on which one ends
        // first.
        assertTrue(log, Regex("finish script: (grandpa_fishing for grandpa|grandma_milk_cow for grandma)").containsMatchIn(log))
        assertTrue(log, Regex("actions: .*sunbathe").containsMatchIn(log))
        assertTrue(log, log.contains("village disposed"))
    }
}
