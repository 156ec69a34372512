package motion

typealias SpineActor = spine.SpineActor
