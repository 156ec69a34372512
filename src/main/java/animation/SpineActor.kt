package animation

typealias SpineActor = spine.SpineActor
