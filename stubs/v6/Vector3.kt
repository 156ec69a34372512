// Other name of geom.Vector3 (NAMES A2).
package v6

typealias Vector3 = geom.Vector3
