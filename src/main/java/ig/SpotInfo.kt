package ig

object SpotInfo {
    typealias SpotKind = spot.SpotType.BenchSpot
}
