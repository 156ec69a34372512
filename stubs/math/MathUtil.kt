// Other name of util.MathUtil (NAMES A2).
package math

typealias MathUtil = util.MathUtil
