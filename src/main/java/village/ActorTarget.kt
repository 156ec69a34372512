package village

typealias ActorTarget = SpineActorTarget
