package timeline

/** Other name of the village event bus (NAMES A3). */
typealias Timeline = events.EventBus
