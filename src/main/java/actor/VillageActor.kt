package actor

typealias VillageActor = spine.SpineActor
