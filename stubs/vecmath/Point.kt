// Other name of geom.Point (NAMES A2).
package vecmath

typealias Point = geom.Point
