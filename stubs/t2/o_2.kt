// Stand-in for two engine collection helpers under their obfuscated name: first element, and a set of values.
package t2

object o_2 {
    fun <T> Y(list: List<T>): T? = list.firstOrNull()

    fun <T> n(values: Array<T>): Set<T> = values.toSet()
}
