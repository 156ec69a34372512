// Stand-in for an engine map helper under its obfuscated name: the value stored under a key.
package t2

object j0_2 {
    fun <K, V> h(map: Map<K, V>, key: K): V? = map[key]
}
