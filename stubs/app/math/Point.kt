// Other name of geom.Point (NAMES A2).
package app.math

typealias Point = geom.Point
