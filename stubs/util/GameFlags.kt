// Other name of the engine's global mode flags.
package util

typealias GameFlags = platform.Platform
