/*
 * Alias: PlayAnimationState is AnimationCommand, one clip on track 0.
 */
package app.state

typealias PlayAnimationState = AnimationCommand
