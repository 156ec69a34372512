package app.behavior.intro

import app.behavior.scene.DogScript

/** Base of the dog's intro behaviour (a class, so Java can extend it). */
abstract class IntroScript : DogScript()
