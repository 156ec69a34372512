/*
 * Lists the animal body poses, each with the clip-name part its idle and transition clips use.
 */
package village.animal.script

/** Body pose of an animal; [clip] is the idle clip prefix of the pose. */
enum class PoseType(val clip: String) {
    STAND("stand"),
    SIT("sit"),
    LIE("lie"),
    LIE_BACK("lie_back"),
    LIE_ON_PAWS("lie_on_paws"),
    LIE_SIDE("lie_side");
}
