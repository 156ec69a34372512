/*
 * Alias: SetAnimation built with no mode clears track 0.
 */
package app.state

typealias ClearTrackAction = SetAnimation
