package yo.nativeland.village.cat

typealias SetPoseCommand = village.animal.script.PoseCommand
