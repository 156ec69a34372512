// Other name of names.AnimationNames (NAMES A2).
package anim

typealias AnimationNames = names.AnimationNames
