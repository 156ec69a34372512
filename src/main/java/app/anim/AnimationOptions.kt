package app.anim

typealias AnimationOptions = animation.AnimationOptions
