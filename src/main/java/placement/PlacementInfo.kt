package placement

object PlacementInfo {
    typealias Pose = spot.SpotType.BenchSpot
}
