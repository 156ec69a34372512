package app.state

/** Timed wait under the name the behaviours use (a class, so Java can construct it). */
class WaitState(ms: Long) : WaitAction(ms)
