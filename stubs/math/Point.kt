// Other name of geom.Point (NAMES A2).
package math

typealias Point = geom.Point
