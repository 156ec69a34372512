// Stand-in for the engine's colour-transform builder function; forwards to color.ColorTransform.create.
package app.color

fun colorTransformOf(alpha: Float): FloatArray = color.ColorTransform.create(alpha)
