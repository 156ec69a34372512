package actors

typealias SpineActor = spine.SpineActor
