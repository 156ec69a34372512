/*
 * Builds the "hills" container with one part per entry of HillParams.getDistances(), named hill1,
 * hill2 and so on. The first two get classes of their own, and each later one is a static
 * SimpleLandscapePart given its entry as both constructor argument and distance.
 */
package village

import landscape.LandscapePartContainer
import landscape.SimpleLandscapePart

class HillsGroup : LandscapePartContainer("hills") {
    init {
        for ((index, color) in HillParams.getDistances().withIndex()) {
            val name = "hill${index + 1}"
            when (name) {
                "hill1" -> addChild(FirstHill(color))
                "hill2" -> addChild(SecondHill(color))
                else -> {
                    val hill = SimpleLandscapePart(name, color)
                    hill.setDistance(color)
                    hill.isStatic = true
                    addChild(hill)
                }
            }
        }
    }
}
