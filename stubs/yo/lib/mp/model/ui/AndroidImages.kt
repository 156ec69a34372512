// Stand-in for the app platform's image registry: an image key names a drawable resource of the app.
package yo.lib.mp.model.ui

import yo.app.R

object AndroidImages {
    fun get(key: String): Int = R.drawable::class.java.getField(key).getInt(null)
}
