// Stand-in for the engine's spine loader: a task that yields the spine object of a skeleton file set.
package rs.lib.mp.spine

import rs.core.task.Task

class SpineLoadTask(
    val renderer: Any?,
    val assetManager: Any?,
    val path: String,
    val atlasName: String,
    val skeletons: Array<String>
) : Task() {
    private var obj: SpineObject? = null

    fun getObj(): SpineObject? = obj

    override fun doStart() {
        obj = SpineObject("$path/$atlasName", skeletons)
        done(true)
    }
}
