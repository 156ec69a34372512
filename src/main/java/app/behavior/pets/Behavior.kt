package app.behavior.pets

import app.behavior.scene.DogScript

/** Base of the dog's pet behaviours (a class, so Java can extend it; Java reads getDog()). */
abstract class Behavior : DogScript()
