package visual

typealias SpineContainer = spine.SpineActor
