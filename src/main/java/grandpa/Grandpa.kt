/*
 * Lets code in this package use app.grandpa.GrandpaActor under the name Grandpa.
 */
package grandpa

typealias Grandpa = app.grandpa.GrandpaActor
