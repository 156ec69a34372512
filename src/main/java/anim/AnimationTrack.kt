package anim

// An actor clip and the matching door clip.
typealias AnimationTrack = Pair<String, String>
