// Other name of the engine's global mode flags.
package platform

typealias Engine = Platform
