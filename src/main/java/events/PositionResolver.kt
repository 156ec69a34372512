package events

/** Other name of position.PositionResolver (NAMES A3). */
typealias PositionResolver = position.PositionResolver
