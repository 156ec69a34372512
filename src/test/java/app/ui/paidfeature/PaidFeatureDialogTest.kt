/*
 * Runs the paid-feature dialog under Robolectric inside a real fragment. It checks the views it
 * shows for free, trial and full-version users. It also checks what its buttons call back and what
 * they launch. Each test builds the dialog through open, which applies the test's setters, opens
 * it and drains the main looper so the dialog is showing. Licence and ad flags set by a test are
 * reset in tearDown.
 */
package app.ui.paidfeature

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import purchase.Licence
import purchase.PurchaseLauncher
import yo.app.R
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class PaidFeatureDialogTest {
    private lateinit var fragment: Fragment

    @Before
    fun setUp() {
        // The activity is built and fully set up, and commitNow attaches the fragment at once, so
        // the dialog has a live host.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
    }

    @After
    fun tearDown() {
        // Back to a free, non-trial user with ads off, so no test inherits another's licence or ad
        // state.
        Licence.setForTest(fullVersion = false, trial = false)
        YoModel.ad.canRequestAds = false
    }

    private fun open(setup: PaidFeatureDialog.() -> Unit = {}): PaidFeatureDialog {
        // Feature "radar", product "full_version" and 1, the values the add-button test expects to
        // see launched.
        val d = PaidFeatureDialog(fragment, "radar", "full_version", 1)
        d.setTitle("Radar")
        d.setup()
        // The grant callback is empty here; idle then runs the posted work that shows the dialog.
        d.open {}
        idle()
        return d
    }

    /**
     * Runs every task queued on the main looper, so clicks and dismissals take effect before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Looks the view up in the shown dialog; a missing id fails the test when the result is used.
     */
    private fun PaidFeatureDialog.view(id: Int): View = dialog.findViewById(id)

    private fun PaidFeatureDialog.text(id: Int): String = (view(id) as TextView).text.toString()

    @Test
    fun freeUserSeesTheOfferWithItsRealViews() {
        val d = open {
            setSummary("See the rain coming")
            setImageKey("paid_feature")
        }
        assertTrue(d.dialog.isShowing)
        assertSame(d, d.getDialogManager().getActive())
        assertEquals(View.VISIBLE, d.view(R.id.yowindow_box).visibility)
        assertEquals("Radar", d.text(R.id.title))
        assertEquals("See the rain coming", d.text(R.id.summary))
        assertEquals(View.VISIBLE, d.view(R.id.image).visibility)
        assertTrue(d.view(R.id.add_button) is MaterialButton)
        // A free user with ads off sees neither the reward box nor the trial box.
        assertEquals(View.GONE, d.view(R.id.reward_box).visibility)
        assertEquals(View.GONE, d.view(R.id.trial_box).visibility)
        assertEquals("Not now", d.text(R.id.not_now))
    }

    @Test
    fun trialNoticeIsRedOnTheLastDayAndPlainWhenExpired() {
        Licence.setForTest(fullVersion = false, trial = true)
        val lastDay = open {
            setTrialDays(1)
            setTrialDaysLeftText("1 day left")
            setTrialExpiredText("Trial is over")
        }
        val notice = lastDay.view(R.id.trial_days_left_notice) as TextView
        assertEquals(View.VISIBLE, lastDay.view(R.id.trial_box).visibility)
        assertEquals("1 day left", notice.text.toString())
        // On the last trial day the notice gets this solid background colour. The text colour -1
        // is 0xFFFFFFFF, opaque white.
        assertEquals(0xFFAF1900.toInt(), (notice.background as ColorDrawable).color)
        assertEquals(-1, notice.currentTextColor)

        val expired = open {
            // Zero days left shows the expired text, not the days-left text, and the notice has no
            // background.
            setTrialDays(0)
            setTrialDaysLeftText("1 day left")
            setTrialExpiredText("Trial is over")
        }
        val expiredNotice = expired.view(R.id.trial_days_left_notice) as TextView
        assertEquals("Trial is over", expiredNotice.text.toString())
        assertNull(expiredNotice.background)
    }

    @Test
    fun addButtonAsksTheStoreAndTheUserStaysUnpaid() {
        val d = open()
        d.view(R.id.add_button).performClick()
        // The last launched request must carry the dialog's product id and request code 23.
        val request = PurchaseLauncher.launched.last()
        assertEquals("full_version", request.productId)
        assertEquals(23, request.requestCode)
        // Launching the purchase does not grant the full version and does not close the dialog.
        assertFalse(d.isFullVersion())
        assertTrue(d.dialog.isShowing)
    }

    @Test
    fun tryDismissesAndCallsOnTry() {
        Licence.setForTest(fullVersion = false, trial = true)
        var tried = 0
        val d = open { setOnTry { tried++ } }
        // idle lets the dismissal run before the check that the dialog is closed.
        d.view(R.id.try_button).performClick()
        idle()
        assertEquals(1, tried)
        assertFalse(d.dialog.isShowing)
    }

    @Test
    fun notNowCallsOnNotNowAndStaysOpen() {
        var notNow = 0
        val d = open { setOnNotNow { notNow++ } }
        d.view(R.id.not_now).performClick()
        // Not now reports at once and leaves the dialog showing.
        assertEquals(1, notNow)
        assertTrue(d.dialog.isShowing)
    }

    @Test
    fun cancelCallsOnCancelAndDismissReleasesTheRewardController() {
        // With ads allowed the reward controller is available while the dialog is open. Cancel
        // releases it and clears the manager's active dialog.
        YoModel.ad.canRequestAds = true
        var cancelled = 0
        val d = open { setOnCancel { cancelled++ } }
        assertTrue(d.isRewardAvailable())
        d.cancel()
        idle()
        assertEquals(1, cancelled)
        assertFalse(d.dialog.isShowing)
        assertFalse(d.isRewardAvailable())
        assertNull(d.getDialogManager().getActive())
    }

    @Test
    fun watchedVideoGrantsTheFeature() {
        // A full-version user with ads allowed still sees the reward box. Watching the video calls
        // the grant callback once and closes the dialog.
        Licence.setForTest(fullVersion = true, trial = false)
        YoModel.ad.canRequestAds = true
        var granted = 0
        val d = PaidFeatureDialog(fragment, "radar", "full_version", 1)
        d.open { granted++ }
        idle()
        assertEquals(View.VISIBLE, d.view(R.id.reward_box).visibility)
        assertEquals("Watch video", d.text(R.id.watch_reward_video))
        d.view(R.id.watch_reward_video).performClick()
        idle()
        assertEquals(1, granted)
        assertFalse(d.dialog.isShowing)
    }

    @Test
    fun nullTitleHidesTheTitleView() {
        val d = open { setTitle(null) }
        // A null title hides the title view instead of showing empty text.
        assertEquals(View.GONE, d.view(R.id.title).visibility)
    }
}
