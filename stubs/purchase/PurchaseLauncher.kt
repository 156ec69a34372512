// Stand-in for the app-store billing flow: it records each purchase request and never grants one.
package purchase

import androidx.fragment.app.FragmentActivity

object PurchaseLauncher {
    class Request(val productId: String?, val requestCode: Int)

    private val requests = mutableListOf<Request>()

    /** The purchase requests made so far, oldest first. */
    val launched: List<Request> get() = requests

    fun launch(activity: FragmentActivity, productId: String?, requestCode: Int) {
        requests.add(Request(productId, requestCode))
    }
}
