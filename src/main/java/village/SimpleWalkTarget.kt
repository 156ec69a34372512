package village

typealias SimpleWalkTarget = WalkTarget
