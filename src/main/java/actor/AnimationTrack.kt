package actor

typealias AnimationTrack = animation.AnimationOptions
