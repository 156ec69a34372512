// Stand-in for the engine's media group factory.
package media

object MediaGroups {
    fun create(stage: Any?): MediaGroup = MediaGroup(stage)
}
