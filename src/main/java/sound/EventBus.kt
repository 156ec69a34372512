package sound

/** Other name of the village event bus (NAMES A3, D3): sounds are events with a duration. */
typealias EventBus = events.EventBus
