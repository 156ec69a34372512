package anims

/** Grandma clip names shared by her actor and scripts. */
object GrandmaAnims {
    /** Leaving the house: [0] to the left side, [1] to the right (with the door flip). */
    fun homeOutAnims(): Array<String> = arrayOf("home/out_left", "home/out_right")

    /** Entering the house. */
    fun homeInAnims(): Array<String> = arrayOf("home/in", "home/in_right")
}
