package app.behavior.pets

typealias PetCat = yo.nativeland.village.cat.Cat
