package app.behavior.run

import app.behavior.scene.DogScript

/** Base of the dog's run behaviour (a class, so Java can extend it). */
abstract class RunActivity : DogScript()
