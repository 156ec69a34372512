// Stand-in for the engine's animation-name builder: numbered clip names such as "bench/idle_1".
package names

object AnimationNames {
    /** [count] names prefix + n for n = start, start + 1, ...: ("idle_", 3, 1) gives idle_1..idle_3. */
    fun sequence(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }

    fun buildSequence(prefix: String, count: Int, start: Int): Array<String> = sequence(prefix, count, start)
    fun generate(prefix: String, count: Int, start: Int): Array<String> = sequence(prefix, count, start)
}
