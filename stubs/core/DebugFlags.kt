// Other name of the engine's global mode flags.
package core

typealias DebugFlags = platform.Platform
