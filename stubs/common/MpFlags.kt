// Other name of the engine's global mode flags.
package common

typealias MpFlags = platform.Platform
