package village

typealias MovementParams = ActorPhysics
