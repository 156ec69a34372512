// Other name of names.AnimationNames (NAMES A2).
package assets

typealias AnimationNames = names.AnimationNames
