// Stand-in for the engine's landscape part container: a part made of child parts.
package landscape

open class LandscapePartContainer(name: String) : LandscapePart(name) {
    val parts = ArrayList<LandscapePart>()

    fun addChild(part: LandscapePart) {
        part.parentPart?.parts?.remove(part)
        parts.add(part)
        part.parentPart = this
    }
}
