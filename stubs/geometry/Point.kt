// Other name of geom.Point (NAMES A2).
package geometry

typealias Point = geom.Point
