// Other name of color.ColorTransform (NAMES A2).
package graphics

typealias ColorTransform = color.ColorTransform
