// Stand-in for the engine's signal: a list of listeners called on dispatch.
package rs.core.event

open class Signal<T> {
    private val listeners = ArrayList<(T) -> Unit>()
    private val onceListeners = HashSet<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun addOnce(listener: (T) -> Unit) {
        add(listener)
        onceListeners.add(listener)
    }

    /** Equal bound references (same receiver and function) remove each other. */
    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
        onceListeners.remove(listener)
    }

    fun addListener(listener: EventListener<T>) = add(listener::onEvent)

    fun removeListener(listener: EventListener<T>) = remove(listener::onEvent)

    /** Short names some callers use for add and remove. */
    fun y(listener: (T) -> Unit) = add(listener)

    fun r(listener: (T) -> Unit) = remove(listener)

    fun once(listener: (T) -> Unit) = addOnce(listener)

    fun has(listener: (T) -> Unit): Boolean = listener in listeners

    fun removeAll() {
        listeners.clear()
        onceListeners.clear()
    }

    fun dispatch(value: T) {
        for (listener in listeners.toList()) {
            if (listener !in listeners) continue
            if (listener in onceListeners) remove(listener)
            listener(value)
        }
    }
}

/** A signal without a value; listeners take no argument. */
class SimpleSignal {
    private val signal = Signal<Unit>()
    private val wrapped = HashMap<() -> Unit, (Unit) -> Unit>()

    fun add(listener: () -> Unit) = signal.add(wrapped.getOrPut(listener) { { listener() } })

    fun addOnce(listener: () -> Unit) {
        val w: (Unit) -> Unit = { wrapped.remove(listener); listener() }
        wrapped[listener] = w
        signal.addOnce(w)
    }

    fun remove(listener: () -> Unit) {
        wrapped.remove(listener)?.let { signal.remove(it) }
    }

    fun dispatch() = signal.dispatch(Unit)
}
