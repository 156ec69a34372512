// Other name of the engine's crash reporter.
package report

typealias ErrorReporter = log.Log
