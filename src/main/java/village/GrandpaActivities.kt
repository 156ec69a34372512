package village

typealias GrandpaActivities = SeasonalRegistry
