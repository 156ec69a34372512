// Other name of util.MathUtil (NAMES A2).
package vecmath

typealias MathUtil = util.MathUtil
