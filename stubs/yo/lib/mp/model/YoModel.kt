// Stand-in for the app model: only the ad settings. No ad can be requested unless a test says so.
package yo.lib.mp.model

object YoModel {
    class Ad {
        var canRequestAds = false
    }

    val ad = Ad()
}
