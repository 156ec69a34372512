package app.behavior.pets

typealias PetBehavior = CatScript
