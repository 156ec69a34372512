// Stand-in for the engine's landscape part: a named piece of the landscape, possibly inside a part container.
package landscape

open class LandscapePart(val name: String) {
    var parentPart: LandscapePartContainer? = null
        internal set
    /** A static part is drawn once and never updated. */
    var isStatic = false
}
