// Stand-in for the ad service's rewarded-video result.
package yo.lib.mp.model.ad

class RewardedVideoResult(val isRewarded: Boolean)
