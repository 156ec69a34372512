/*
 * One enum of surfaces, nested in an object so callers write Items.Item.
 */
package items

/** Things an animal can stand, sit or lie on. */
object Items {
    enum class Item { GROUND, BENCH, BOWL, BASKET, TREE }
}
