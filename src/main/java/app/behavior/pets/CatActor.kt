package app.behavior.pets

typealias CatActor = CatScript
