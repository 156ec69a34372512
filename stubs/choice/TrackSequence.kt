// Stand-in for the engine's weighted value picker: each pick draws one value by relative weight.
package choice

/** Values with relative weights; [pick] draws one, independently each time. */
class TrackSequence<T>(vararg items: Pair<Float, T>) {
    private val items: List<Pair<Float, T>> = items.toList()

    /** The same from an array; the trailing [unused] only keeps the JVM signature apart. */
    constructor(items: Array<Pair<Float, T>>, unused: Unit = Unit) : this(*items)

    fun pick(): T = items[tasks.TaskRunner.weightedIndex(items.map { it.first })].second

    fun next(): T = pick()
}
