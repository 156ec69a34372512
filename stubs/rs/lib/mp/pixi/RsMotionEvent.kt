// Stand-in for the engine's touch event: where the screen was touched.
package rs.lib.mp.pixi

class RsMotionEvent(val x: Float, val y: Float)
