package app.state

/** The no-argument step queued before a clip (NAMES D11): SetAnimation(). */
typealias WaitCommand = SetAnimation
