/*
 * Maps each Human to its bench event key with an exhaustive when, so a new Human value will not
 * compile until it has a key. resolve returns the same key.
 */
package position

import village.Human

/**
 * Where each human sits on the bench, in the event bus's terms: the sticky event a human's bench
 * script keeps set while sitting there ("grandpa_bench" from GrandpaBench, "grandma_bench").
 */
object PositionResolver {
    fun getKey(human: Human): String = when (human) {
        Human.GRANDPA -> "grandpa_bench"
        Human.GRANDMA -> "grandma_bench"
    }

    /** The bench place of [human]: the key of its bench event. */
    fun resolve(human: Human): String = getKey(human)
}
