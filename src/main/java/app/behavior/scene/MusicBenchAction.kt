package app.behavior.scene

/** By the bench while grandpa plays: the dog sits and howls along, and stands up once the music stops. */
typealias MusicBenchAction = SitStandBehavior
