// Stand-in for the engine's event objects passed to signal listeners.
package rs.core.event

open class Event(val type: String = "")

/** An event carrying what changed (`delta`), e.g. a LandscapeContextDelta. */
open class DeltaEvent(type: String, val delta: Any?) : Event(type)
