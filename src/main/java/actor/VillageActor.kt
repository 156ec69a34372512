/*
 * Lets village code refer to spine actors as VillageActor, sharing the one type.
 */
package actor
import spine.SpineActor

typealias VillageActor = spine.SpineActor
