// Stand-in for the app platform's drawable registry.
package res

import yo.app.R

object Drawables {
    val watchVideoIcon: Int = R.drawable.ic_watch_video
}
