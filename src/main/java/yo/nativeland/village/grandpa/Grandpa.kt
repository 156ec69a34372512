/*
 * Lets code name the grandpa actor Grandpa, as an alias of app.grandpa.GrandpaActor.
 */
package yo.nativeland.village.grandpa

typealias Grandpa = app.grandpa.GrandpaActor
