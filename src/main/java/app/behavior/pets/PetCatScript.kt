package app.behavior.pets

typealias PetCatScript = CatScript
