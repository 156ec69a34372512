package app.scene

/** The petting duet under the name ProfileYawnBehavior uses. */
typealias ProfileYawnSkeleton = PetCatScene
