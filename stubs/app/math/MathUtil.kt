// Other name of util.MathUtil (NAMES A2).
package app.math

typealias MathUtil = util.MathUtil
