package grandpa

/** The spade scene under the name the arena's "spade" event uses. */
typealias DiggingScript = app.grandpa.GrandpaDiggingScene
