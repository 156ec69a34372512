package cc

typealias SpineActor = spine.SpineActor
