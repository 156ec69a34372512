package app.spine

typealias SpineContainer = spine.SpineActor
