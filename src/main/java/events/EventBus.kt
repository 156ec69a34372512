/*
 * Keeps two name-keyed maps: the listeners to call, and the events still set with the bus time
 * they expire. post records an event first and delivers it second. tick moves the clock and drops
 * expired events, and addListener replays a set repeating event to a newcomer. The many one-line
 * members are other names for post, isSet, removeEvent, addListener and removeListener.
 */
package events

import village.LandscapeScript

/**
 * The village's name-keyed event bus (one per arena: VillageArena.eventBus).
 *
 * [post] hands an event at once to every listener added under its name. An event that is sticky
 * or repeating, or posted with a duration, also stays set ([isSet]) until it is removed, replaced
 * by another event of the same name, or its duration has run out. Durations run on the time the
 * owner feeds in through [tick]. A repeating event is also handed to listeners that are added
 * while it is set.
 */
class EventBus {

    /**
     * One event. [sticky] keeps it set after posting; [scene], [isRemote], [enabled] and [isCustom]
     * are other names callers use for the same flag.
     */
    open class Event @JvmOverloads constructor(
        val name: String,
        val sender: LandscapeScript?,
        val value: Int = 0,
        sticky: Boolean = false,
        var repeat: Boolean = false,
        scene: Boolean = false,
        isRemote: Boolean = false,
        enabled: Boolean = false,
        isCustom: Boolean = false,
    ) {
        /**
         * Any one of the five flags is enough: an event built with scene true reports sticky true.
         */
        var sticky: Boolean = sticky || scene || isRemote || enabled || isCustom

        /** A request that names the bus to answer on carries no value. */
        constructor(name: String, sender: LandscapeScript?, @Suppress("UNUSED_PARAMETER") replyBus: EventBus) :
            this(name, sender, 0)

        // Other forms of the members that callers use.
        val type: String get() = name

        /**
         * The JVM name is changed because the type and name properties already have getters with
         * these signatures.
         */
        @JvmName("typeName")
        fun getType(): String = name

        @JvmName("nameOf")
        fun getName(): String = name

        fun name(): String = name
        fun value(): Int = value
        fun target(): LandscapeScript? = sender

        override fun toString(): String = "Event($name, sender=$sender, value=$value, sticky=$sticky, repeat=$repeat)"
    }

    /** Sound events on the bus (VillageArena's rain) are plain events. */
    typealias Sound = Event

    /** Receives the events of the names it was added under. */
    interface EventListener {
        fun onEvent(event: Any)
    }

    typealias Listener = EventListener

    /**
     * untilMs is a bus time in ms; Long.MAX_VALUE marks an event that never expires.
     */
    private class Active(val event: Event, val untilMs: Long)

    private val listeners = LinkedHashMap<String, MutableList<EventListener>>()
    private val active = LinkedHashMap<String, Active>()
    /**
     * Starts at 0 and moves only through tick, so durations count fed-in time, not wall time.
     */
    private var timeMs = 0L

    /**
     * Delivers [event] to the listeners of its name. With [durationMs] > 0 the event stays set for
     * that long; a sticky or repeating event without a duration stays set until removed.
     */
    @JvmOverloads
    fun post(event: Event, durationMs: Int = 0) {
        if (event.sticky || event.repeat || durationMs > 0) {
            // Recorded before delivery, so isSet is already true inside onEvent. Posted at time
            // 1000 with duration 500, it expires once tick reaches 1500. A plain event posted with
            // no duration leaves any set event of the same name as it is.
            active[event.name] = Active(event, if (durationMs > 0) timeMs + durationMs else Long.MAX_VALUE)
        }
        // Delivers to a copy of the list, so a listener may add or remove listeners during
        // delivery without breaking the loop; an unknown name reaches nobody.
        listeners[event.name]?.toList()?.forEach { it.onEvent(event) }
    }

    fun dispatch(event: Event) = post(event)
    fun schedule(event: Event) = post(event)
    fun add(event: Event) = post(event)
    fun play(event: Event, durationMs: Int) = post(event, durationMs)

    /** Sets a sticky event of that name with no sender. */
    fun add(name: String) = post(Event(name, null, sticky = true))

    /** Advances the bus clock; events whose duration has run out are no longer set. */
    fun tick(deltaMs: Long) {
        timeMs += deltaMs
        // Removing from the values view drops the map entries. The comparison is inclusive, so an
        // event ends on the tick that reaches its time.
        active.values.removeAll { it.untilMs <= timeMs }
    }

    fun isSet(name: String): Boolean = active.containsKey(name)
    fun contains(name: String): Boolean = isSet(name)
    fun hasFlag(name: String): Boolean = isSet(name)
    fun isPlaying(name: String): Boolean = isSet(name)

    fun removeEvent(name: String) {
        active.remove(name)
    }

    fun remove(name: String) = removeEvent(name)
    fun forget(name: String) = removeEvent(name)
    fun stop(name: String) = removeEvent(name)
    /**
     * Despite its name, unsets the event of that name and leaves listeners untouched.
     */
    fun removeListener(name: String) = removeEvent(name)

    fun addListener(name: String, listener: EventListener) {
        val list = listeners.getOrPut(name) { ArrayList() }
        // A listener already present is not added twice and gets no replay.
        if (listener in list) return
        list.add(listener)
        // Only a repeating event is replayed, and only to this new listener; a sticky one stays
        // set but is not resent.
        active[name]?.event?.takeIf { it.repeat }?.let { listener.onEvent(it) }
    }

    fun subscribe(name: String, listener: EventListener) = addListener(name, listener)
    fun listen(name: String, listener: EventListener) = addListener(name, listener)
    fun add(name: String, listener: EventListener) = addListener(name, listener)

    /** Drops [listener] from every name. */
    fun removeListener(listener: EventListener) {
        // Names whose lists become empty stay as keys with empty lists.
        listeners.values.forEach { it.remove(listener) }
    }

    fun unsubscribe(listener: EventListener) = removeListener(listener)
    fun unlisten(listener: EventListener) = removeListener(listener)
    fun removeAll(listener: EventListener) = removeListener(listener)

    fun removeListener(name: String, listener: EventListener) {
        listeners[name]?.remove(listener)
    }

    fun remove(name: String, listener: EventListener) = removeListener(name, listener)

    /** Unsets every event and drops every listener. */
    fun clear() {
        active.clear()
        listeners.clear()
    }

    fun stopAll() = clear()
}
