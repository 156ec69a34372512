/*
 * SpawnAction built from a node and a mode; Mode names SpawnAction.Mode.
 */
package app.state

/** SpawnAction under the name MonaLisaArtist uses (`SpotAction(node, SpotAction.Mode.MOVE)`). */
class SpotAction(node: Int, mode: SpawnAction.Mode) : SpawnAction(node, mode) {
    typealias Mode = SpawnAction.Mode
}
