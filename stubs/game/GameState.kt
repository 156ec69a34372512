// Stand-in for the engine's game state flags.
package game

object GameState {
    /** Set while a staged screenshot scene is shown. */
    var shotMode = false
}
