package cat

typealias Cat = yo.nativeland.village.cat.Cat
