// Stand-in for the engine's name hash: the number display objects are looked up by.
package util

object NameHash {
    fun hash(name: String?): Int = name?.hashCode() ?: 0
}
