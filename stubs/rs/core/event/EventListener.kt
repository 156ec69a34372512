// Stand-in for the engine's typed event listener interface.
package rs.core.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
