/*
 * Gives GoTargetActivity a second name in this package.
 */
package delegate

typealias ProxyScript = app.walk.GoTargetActivity
