// Other name of util.MathUtil (NAMES A2).
package core

typealias MathUtil = util.MathUtil
