// Other name of util.MathUtil for direction helpers (NAMES A2).
package common

typealias Direction = util.MathUtil
