// Other name of choice.TrackSequence (NAMES A2).
package util

typealias WeightedChoice<T> = choice.TrackSequence<T>
