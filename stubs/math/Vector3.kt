// Other name of geom.Vector3 (NAMES A2).
package math

typealias Vector3 = geom.Vector3
