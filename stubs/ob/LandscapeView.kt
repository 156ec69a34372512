// Other name of the engine's landscape view.
package ob

typealias LandscapeView = landscape.LandscapeView
