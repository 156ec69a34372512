package village.animal.script

typealias AnimalScript = village.Activity
