/*
 * A single-value result that a setup step returns when it is done.
 */
package common

/** What a shot-setup step reports once it has set an actor up (VillageShotController). */
enum class ActionResult {
    Done
}
