/*
 * Lets scene code name the grandpa actor simply Grandpa.
 */
package app.grandpa

typealias Grandpa = GrandpaActor
