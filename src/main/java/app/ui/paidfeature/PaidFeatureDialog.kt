/*
 * Shows a purchase prompt for a paid feature as an AlertDialog inflated from a layout, showing or
 * hiding sections according to the base dialog's getters for full version, trial, summary, image
 * and reward. initController creates the RewardController, whose finish event goes to
 * onRewardResult. showDialog builds and shows the dialog and stores it in dialog; setShown,
 * doCancel and doDismiss act on that field, so they need showDialog to have run first. Dismissal
 * releases the controller and clears the active dialog in the dialog manager.
 */
package app.ui.paidfeature

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import colors.ColorUtil
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import device.DeviceInfo
import dialogs.BaseDialog
import i18n.Localization
import purchase.PurchaseLauncher
import res.Drawables
import reward.RewardController
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ui.AndroidImages

class PaidFeatureDialog(
    private val fragment: Fragment,
    id: String?,
    productId: String?,
    flavor: Int,
) : BaseDialog(id, productId, flavor) {

    /**
     * Active dialog.
     */
    lateinit var dialog: Dialog

    /**
     * Non-null only from initController until dismissal; isRewardAvailable and showRewardVideo
     * both depend on it.
     */
    private var rewardController: RewardController? = null

    override fun setShown(value: Boolean) {
        if (value) {
            dialog.show()
        } else {
            dialog.hide()
        }
    }

    override fun doCancel() {
        dialog.cancel()
    }

    override fun doDismiss() {
        dialog.dismiss()
    }

    override fun initController() {
        val c = RewardController(getActivity())
        c.getRewardSettings().onFinish.addListener { result: RewardedVideoResult ->
            onRewardResult(result)
        }
        rewardController = c
    }

    /**
     * Builds a fresh view on each call and replaces dialog, so the listeners wired below act on
     * the newest one.
     */
    override fun showDialog(callback: () -> Unit) {
        setCallback(callback)
        val view = LayoutInflater.from(getActivity()).inflate(R.layout.paid_feature_dialog_layout, null)
        val orientation = getActivity().resources.configuration.orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT

        val presentationBox = view.findViewById<View>(R.id.yowindow_box)
        // The presentation box with the translated app name appears only when isFullVersion is
        // false.
        if (!isFullVersion()) {
            presentationBox.visibility = View.VISIBLE

            // show app name
            val appName = Localization.translate("YoWindow Weather")
            (view.findViewById<View>(R.id.app_name) as TextView).text = appName
        } else {
            presentationBox.visibility = View.GONE
        }

        val title = view.findViewById<TextView>(R.id.title)
        title.visibility = if (getTitle() != null) View.VISIBLE else View.GONE
        if (getTitle() != null) {
            title.text = getTitle()
        }

        val body = view.findViewById<TextView>(R.id.summary)
        // The summary is hidden when it is null, or in landscape on a small screen; in portrait a
        // non-null summary is always shown.
        body.visibility = if (getSummary() == null || !isPortrait && DeviceInfo.isSmallScreen()) View.GONE else View.VISIBLE
        if (getSummary() != null) {
            body.text = getSummary()
        }

        val fullVersionText = getFullVersionText() ?: Localization.translate("Remove limitations")
        val fullVersionView = view.findViewById<TextView>(R.id.full_version_description)
        // Within this method the view stays hidden, though its text is still set, with the
        // translated default used when getFullVersionText is null.
        fullVersionView.visibility = View.GONE
        fullVersionView.text = fullVersionText

        val builder = AlertDialog.Builder(getActivity())
        builder.setView(view).setCancelable(true)
        val dlg = builder.create()
        dialog = dlg

        // Dismiss runs the cleanup and cancel runs the onCancel callback; because Android also
        // dismisses a cancelled dialog, a cancel fires both.
        dlg.setOnDismissListener(fragmentDismissListener)
        dlg.setOnCancelListener(fragmentCancelListener)

        val addButton = view.findViewById<Button>(R.id.add_button)
        (addButton as MaterialButton).text = getAddButtonText()
        addButton.setOnClickListener(::onAddButtonClick)

        val image = view.findViewById<ImageView>(R.id.image)
        val key = getImageKey()
        // -1 stands for no local drawable; when a key exists, its drawable is shown and a click on
        // it starts a purchase.
        val drawableId: Int
        if (key != null) {
            drawableId = AndroidImages.get(key)
            image.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawableId))
            image.setOnClickListener(::onImageClick)
        } else {
            drawableId = -1
        }
        // The image is visible only when a key exists and the screen is portrait, so landscape
        // hides it even when a key is set.
        image.visibility = if (getImageKey() != null && isPortrait) View.VISIBLE else View.GONE

        val fileName = getImageFile()
        if (fileName != null) {
            // With image path p and file name f the URL is p/f.jpg; Picasso fits it into the same
            // image view, using the local drawable as placeholder.
            val url = getImagePath() + "/" + fileName + ".jpg"
            Picasso.get()
                .load(url)
                .fit()
                .placeholder(drawableId)
                .into(image)
        }

        val trialBox = view.findViewById<View>(R.id.trial_box)
        if (isTrial()) {
            trialBox.visibility = View.VISIBLE
            val trialTextView =
                view.findViewById<TextView>(R.id.trial_days_left_notice)
            var trialText: String?
            if (getTrialDays() == 1) {
                trialText = getTrialDaysLeftText()
                trialTextView.setBackgroundColor(ColorUtil.toArgb(0xAF1900))
                trialTextView.setTextColor(-1)
            } else {
                trialText = getTrialExpiredText()
            }
            trialTextView.text = trialText

            val button = view.findViewById<Button>(R.id.try_button)
            button.text = getTryButtonText()
            // Try first runs the onTry callback and then dismisses, which also releases the reward
            // controller.
            button.setOnClickListener { onTryButtonClick(dlg, it) }
        } else {
            trialBox.visibility = View.GONE
        }

        var rewardVideoBox = view.findViewById<View>(R.id.reward_box)
        // The reward section appears only for the full version outside a trial; if ads are
        // unavailable, the text is hidden, the button takes the try label and a click behaves like
        // Try.
        if (!isFullVersion()) {
            rewardVideoBox.visibility = View.GONE
        } else {
            val showReward = !isTrial()
            rewardVideoBox.visibility = if (showReward) View.VISIBLE else View.GONE
            if (showReward) {
                val adText = getWatchRewardText()
                val textView = view.findViewById<TextView>(R.id.watch_reward_text)
                textView.text = adText
                textView.visibility = if (isRewardAvailable()) View.VISIBLE else View.GONE
                val rewardButton = view.findViewById<MaterialButton>(
                    R.id.watch_reward_video
                )
                rewardButton.text =
                    if (isRewardAvailable()) Localization.getWatchVideoText() else getTryButtonText()
                if (isRewardAvailable()) {
                    rewardButton.icon =
                        ContextCompat.getDrawable(getActivity(), Drawables.watchVideoIcon)
                }
                rewardButton.setOnClickListener {
                    onWatchRewardClick(dlg, it)
                }
            }
        }

        // "Not now" button
        val notNowText = getNotNowText() ?: getNotNowDefault()
        // The underline spans the whole string, from 0 to its length.
        val content = SpannableString(notNowText)
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        val notNowView = view.findViewById<TextView>(R.id.not_now)
        notNowView.visibility = if (isNotNowVisible()) View.VISIBLE else View.GONE
        notNowView.text = content
        notNowView.setOnClickListener(::onNotNowClick)
        // A touch outside the dialog cancels it, which goes through the cancel listener to the
        // onCancel callback.
        dlg.setCanceledOnTouchOutside(true)
        dlg.show()
    }

    /**
     * Is reward video available.
     */
    fun isRewardAvailable(): Boolean {
        // Both conditions are checked on every call, so availability can change between building
        // the dialog and a click.
        return rewardController != null && YoModel.ad.canRequestAds
    }

    /**
     * requireActivity throws when the fragment is not attached to an activity.
     */
    private fun getActivity(): FragmentActivity {
        return fragment.requireActivity()
    }

    /**
     * Releases the reward controller when the dialog is dismissed.
     */
    private val fragmentDismissListener = DialogInterface.OnDismissListener { onDismissCleanup(it) }

    /**
     * Nulling the controller makes isRewardAvailable return false from this point on.
     */
    private fun onDismissCleanup(dialog: DialogInterface) {
        rewardController?.release()
        rewardController = null

        getDialogManager().setActive(null)
    }

    private fun invokeCancelCallback(dialog: DialogInterface) {
        getOnCancel()?.invoke()
    }

    private val fragmentCancelListener = DialogInterface.OnCancelListener { invokeCancelCallback(it) }

    /**
     * A click on the image or the add button makes the same purchase launch for this dialog's
     * product id.
     */
    private fun onAddButtonClick(view: View) {
        PurchaseLauncher.launch(getActivity(), getProductId(), 23)
    }

    private fun onImageClick(view: View) {
        PurchaseLauncher.launch(getActivity(), getProductId(), 23)
    }

    private fun onTryButtonClick(dialog: Dialog, view: View) {
        getOnTry().invoke()
        dialog.dismiss()
    }

    /**
     * Availability is checked again at click time; if it fails, the button acts as Try: callback
     * first, then dismiss.
     */
    private fun onWatchRewardClick(dialog: Dialog, view: View) {
        if (isRewardAvailable()) {
            showRewardVideo()
        } else {
            getOnTry().invoke()
            dialog.dismiss()
        }
    }

    private fun onNotNowClick(view: View) {
        getOnNotNow().invoke()
    }

    /**
     * Reached only after isRewardAvailable has passed, so the controller is non-null here;
     * checkNotNull throws otherwise.
     */
    private fun showRewardVideo() {
        checkNotNull(rewardController).show()
    }
}
