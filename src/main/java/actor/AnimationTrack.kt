/*
 * Lets actor code name the animation options type as AnimationTrack, with no new type.
 */
package actor
import animation.AnimationOptions

typealias AnimationTrack = animation.AnimationOptions
