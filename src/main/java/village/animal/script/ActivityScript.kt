package village.animal.script

typealias ActivityScript = village.Activity
