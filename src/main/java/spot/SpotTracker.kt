/*
 * Holds the nav graph it was built with and the landscape view last attached; view stays null
 * until attach is called.
 */
package spot

import landscape.LandscapeView
import navigation.NavGraph

/**
 * Follows which landscape view the village graph is shown in; attached by the arena after each
 * spot update so it starts on the current graph.
 */
class SpotTracker(val graph: NavGraph) {
    var view: LandscapeView? = null
        private set

    fun attach(view: LandscapeView) {
        this.view = view
    }
}
