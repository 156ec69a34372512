package landscape

typealias SpineContainer = spine.SpineActor
