// Other name of the engine's sound handle.
package z6

typealias Sound = audio.SoundHandle
