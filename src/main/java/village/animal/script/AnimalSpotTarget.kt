package village.animal.script

typealias AnimalSpotTarget = TargetScriptAnimal
