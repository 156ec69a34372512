// Other name of util.MathUtil (NAMES A2).
package n4

typealias MathUtil = util.MathUtil
