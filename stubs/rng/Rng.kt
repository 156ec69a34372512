// Stand-in for the engine's random source: the Kotlin default random generator.
package rng

typealias Rng = kotlin.random.Random.Default
