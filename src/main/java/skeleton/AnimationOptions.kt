package skeleton

typealias AnimationOptions = animation.AnimationOptions
