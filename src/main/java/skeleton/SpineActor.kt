package skeleton

typealias SpineActor = spine.SpineActor
