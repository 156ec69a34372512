// Other name of util.MathUtil (NAMES A2).
package geom

typealias MathUtil = util.MathUtil
