// Other name of the engine's landscape view.
package view

typealias ActorView = landscape.LandscapeView
