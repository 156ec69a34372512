// Stand-in for the engine's flag-set builder: script flags are plain Int bits.
package common

object Flags {
    fun of(bits: Int): Int = bits
}
