package intro

typealias Cow = cow.Cow
