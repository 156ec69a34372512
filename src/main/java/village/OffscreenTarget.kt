package village

typealias OffscreenTarget = SpineActorTarget
