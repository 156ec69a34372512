package event

/**
 * Other name of the village event bus (NAMES A3). Callers only reach its nested names, which a
 * typealias of the class cannot carry, so this holds them.
 */
object EventBus {
    typealias Event = events.EventBus.Event
    typealias EventListener = events.EventBus.EventListener
    typealias Listener = events.EventBus.EventListener
}
