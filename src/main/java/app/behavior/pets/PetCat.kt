/*
 * Gives the pet code a short name for the village cat actor.
 */
package app.behavior.pets
import yo.nativeland.village.cat.Cat

typealias PetCat = yo.nativeland.village.cat.Cat
