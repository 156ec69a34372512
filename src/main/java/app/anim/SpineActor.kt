package app.anim

typealias SpineActor = spine.SpineActor
