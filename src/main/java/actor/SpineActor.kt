package actor

typealias SpineActor = spine.SpineActor
