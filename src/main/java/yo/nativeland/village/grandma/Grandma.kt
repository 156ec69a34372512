package yo.nativeland.village.grandma

typealias Grandma = grandma.Grandma
