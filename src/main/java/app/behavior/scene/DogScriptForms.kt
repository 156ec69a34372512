package app.behavior.scene

/** The dog actor, in the fun form the dog scenes call from Kotlin (DogScript declares `dog`). */
fun DogScript.getDog(): Dog = dog

/** The script's flag bits (LandscapeScript keeps its field private). */
val village.LandscapeScript.flags: Int
    get() = getFlags()
