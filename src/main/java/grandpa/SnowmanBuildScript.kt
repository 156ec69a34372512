/*
 * Leaves the build itself to the shared snowman activity and adds only the end step:
 * onActivityDone stamps the build time and, with flag 2, makes the village snowman visible.
 */
package grandpa

import app.grandpa.GrandpaBase

/**
 * Grandpa builds the snowman beside the apple tree (the shared activity scene for "snowman"). When he
 * is done, the build time is stamped in the landscape info ("snowman_build_timestamp", which the arena
 * reads to show the snowman for a week); flag 2 shows the village snowman ("snowman_spn") at once.
 */
class SnowmanBuildScript : GrandpaBase.Activity("snowman") {

    override fun onActivityDone() {
        getLandscape().info.setGmtTimestamp("snowman_build_timestamp")
        // Searches by name through all children; if no "snowman_spn" node exists, nothing happens.
        if (hasFlag(2)) getVillageArena().container.getChildByNameOrNullRecursive("snowman_spn")?.isVisible = true
    }
}
