// Other name of the engine's wall clock.
package platform

typealias Clock = time.Clock
