package app.state

/** A clip that keeps looping on track 0; the command ends as soon as it is set. */
class LoopAnimation(name: String) : AnimationCommand(name, true)
