// Other name of the engine's wall clock.
package clock

typealias Clock = time.Clock
