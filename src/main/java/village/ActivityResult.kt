/*
 * The three answers a script can give when offered an activity.
 */
package village

/** A script's answer when asked to take up an activity (LandscapeScript.resolveActivity). */
enum class ActivityResult {
    PASS,
    ACCEPT,
    REJECT
}
