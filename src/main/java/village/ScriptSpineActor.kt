/*
 * ScriptSpineActor is LandscapeScript under another name, not a separate type.
 */
package village

typealias ScriptSpineActor = LandscapeScript
