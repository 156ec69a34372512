// Other name of choice.TrackSequence (NAMES A2).
package app.random

typealias TrackSequence<T> = choice.TrackSequence<T>
