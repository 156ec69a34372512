package app.state

/** One clip, under the name the behaviours use (a class, so Java can construct it). */
class AnimationState(name: String, loop: Boolean) : AnimationCommand(name, loop)
