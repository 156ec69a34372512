// Other name of util.MathUtil (NAMES A2).
package v6

typealias MathUtil = util.MathUtil
