package village.animal.script

typealias Animal = ScriptedAnimal
