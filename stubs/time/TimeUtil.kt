// Other name of the engine's wall clock.
package time

typealias TimeUtil = Clock
