// Stand-in for the engine's location info: where the landscape is shown (which side of the world).
package location

class LocationInfo(var side: CompassDirection = CompassDirection.EAST) {
    enum class CompassDirection { NORTH, EAST, SOUTH, WEST }
}
