/*
 * The two humans; getAll returns the entries in declaration order.
 */
package village

/** The two humans of the village. */
enum class Human {
    GRANDPA,
    GRANDMA;

    companion object {
        fun getAll(): List<Human> = entries
    }
}
