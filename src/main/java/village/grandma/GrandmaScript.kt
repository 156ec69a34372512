package village.grandma

/** The grandma script base under the name the patty-cake and knitting duets use. */
typealias GrandmaScript = grandma.GrandmaActivity
