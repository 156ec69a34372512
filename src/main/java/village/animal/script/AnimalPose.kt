package village.animal.script

typealias AnimalPose = PoseType
