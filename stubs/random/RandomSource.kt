// Stand-in for the engine's random source: the Kotlin default random generator.
package random

typealias RandomSource = kotlin.random.Random.Default
