package village.grandma

typealias GrandmaScript = grandma.GrandmaActivity
