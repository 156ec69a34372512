package village

typealias GoTarget = WalkTarget
