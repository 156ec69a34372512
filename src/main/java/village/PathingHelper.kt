package village

typealias PathingHelper = SoundPlayer
