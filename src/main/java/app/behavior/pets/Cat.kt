package app.behavior.pets

typealias Cat = yo.nativeland.village.cat.Cat
