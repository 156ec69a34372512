// Stand-in for the rewarded-video ad service: no video is played; show() finishes at once, rewarded only
// when an ad could be requested.
package reward

import androidx.fragment.app.FragmentActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult

class RewardController(activity: FragmentActivity) {
    class FinishSignal {
        private val listeners = mutableListOf<(RewardedVideoResult) -> Unit>()

        fun addListener(listener: (RewardedVideoResult) -> Unit) {
            listeners.add(listener)
        }

        fun dispatch(result: RewardedVideoResult) {
            listeners.toList().forEach { it(result) }
        }

        fun clear() {
            listeners.clear()
        }
    }

    class RewardSettings {
        val onFinish = FinishSignal()
    }

    private val settings = RewardSettings()

    var isReleased = false
        private set

    fun getRewardSettings(): RewardSettings = settings

    fun show() {
        check(!isReleased) { "released" }
        settings.onFinish.dispatch(RewardedVideoResult(YoModel.ad.canRequestAds))
    }

    fun release() {
        isReleased = true
        settings.onFinish.clear()
    }
}
