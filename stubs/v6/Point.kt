// Other name of geom.Point (NAMES A2).
package v6

typealias Point = geom.Point
