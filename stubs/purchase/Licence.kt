// Stand-in for the app-store licence state: unpaid and not in trial. Only a test's own call may set it.
package purchase

object Licence {
    var isFullVersion = false
        private set
    var isTrial = false
        private set

    /** For tests only: the licence state that the billing service would report. */
    fun setForTest(fullVersion: Boolean, trial: Boolean) {
        isFullVersion = fullVersion
        isTrial = trial
    }
}
