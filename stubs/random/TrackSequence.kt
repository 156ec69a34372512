// Other name of choice.TrackSequence (NAMES A2).
package random

typealias TrackSequence<T> = choice.TrackSequence<T>
