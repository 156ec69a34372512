package actor

typealias AnimationOptions = animation.AnimationOptions
