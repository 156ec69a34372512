package village.animal.script

typealias Pose = PoseType
