/*
 * Holds a feature dialog's state for platform subclasses to render. open marks the dialog active
 * in a manager shared by all dialogs, then calls initController and showDialog in that order. The
 * other abstract hooks back setVisible, cancel and dismiss. A rewarded video result is the one
 * path here that runs the stored callback, and it dismisses the dialog first.
 */
package dialogs

import i18n.Localization
import purchase.Licence
import yo.lib.mp.model.ad.RewardedVideoResult

/**
 * Base of the app's feature dialogs: holds the texts and pictures a dialog shows, the licence state it asks,
 * and the callbacks of its buttons. [open] shows it through the hooks that each dialog implements.
 */
abstract class BaseDialog(val id: String?, private val productId: String?, val flavor: Int) {

    /** Keeps the dialog that is open now. */
    class DialogManager {
        /**
         * Holds one dialog at a time: setting a new one replaces the previous, and nothing in this
         * class sets it back to null.
         */
        private var active: BaseDialog? = null

        fun getActive(): BaseDialog? = active

        fun setActive(dialog: BaseDialog?) {
            active = dialog
        }
    }

    /**
     * Set only through setCallback and run only by onRewardResult; the callback given to open goes
     * to showDialog instead.
     */
    private var callback: (() -> Unit)? = null
    private var title: CharSequence? = null
    private var summary: CharSequence? = null
    private var fullVersionText: String? = null
    private var addButtonText: CharSequence? = null
    private var tryButtonText: CharSequence? = null
    private var notNowText: String? = null
    /**
     * By default the not-now button is shown and the trial has 0 days, until set otherwise.
     */
    private var notNowVisible = true
    private var trialDays = 0
    private var trialDaysLeftText: String? = null
    private var trialExpiredText: String? = null
    private var imageKey: String? = null
    private var imageFile: String? = null
    private var imagePath = ""
    private var watchRewardText: CharSequence? = null
    /**
     * Button actions default to no-ops so they can be called while unset; only onCancel stays null
     * until set.
     */
    private var onTry: () -> Unit = {}
    private var onNotNow: () -> Unit = {}
    private var onCancel: (() -> Unit)? = null

    protected abstract fun initController()

    protected abstract fun showDialog(callback: () -> Unit)

    protected abstract fun setShown(value: Boolean)

    protected abstract fun doCancel()

    protected abstract fun doDismiss()

    /** Makes this the active dialog and shows it; [callback] runs when the feature is granted. */
    fun open(callback: () -> Unit) {
        // Made active before the hooks run, so they can already find this dialog through the
        // manager.
        getDialogManager().setActive(this)
        initController()
        showDialog(callback)
    }

    fun setVisible(value: Boolean) = setShown(value)

    fun cancel() = doCancel()

    fun dismiss() = doDismiss()

    protected fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    /** A watched video grants the feature: the dialog closes and the callback runs. */
    protected fun onRewardResult(result: RewardedVideoResult) {
        // An unrewarded result leaves the dialog open and runs nothing.
        if (!result.isRewarded) {
            return
        }
        doDismiss()
        callback?.invoke()
    }

    fun getDialogManager(): DialogManager = manager

    /**
     * Asks Licence on each call rather than keeping a copy.
     */
    fun isFullVersion(): Boolean = Licence.isFullVersion

    fun isTrial(): Boolean = Licence.isTrial

    fun getProductId(): String? = productId

    fun getTitle(): CharSequence? = title

    fun setTitle(value: CharSequence?) {
        title = value
    }

    fun getSummary(): CharSequence? = summary

    fun setSummary(value: CharSequence?) {
        summary = value
    }

    fun getFullVersionText(): String? = fullVersionText

    fun setFullVersionText(value: String?) {
        fullVersionText = value
    }

    /**
     * Falls back to the translated default text while no text was set; the try button does the
     * same.
     */
    fun getAddButtonText(): CharSequence = addButtonText ?: Localization.translate("Get full version")

    fun setAddButtonText(value: CharSequence?) {
        addButtonText = value
    }

    fun getTryButtonText(): CharSequence = tryButtonText ?: Localization.translate("Try")

    fun setTryButtonText(value: CharSequence?) {
        tryButtonText = value
    }

    /**
     * Null when unset; getNotNowDefault gives the translated default separately, so the caller
     * chooses between them.
     */
    fun getNotNowText(): String? = notNowText

    fun setNotNowText(value: String?) {
        notNowText = value
    }

    fun getNotNowDefault(): String = Localization.translate("Not now")

    fun isNotNowVisible(): Boolean = notNowVisible

    fun setNotNowVisible(value: Boolean) {
        notNowVisible = value
    }

    fun getTrialDays(): Int = trialDays

    fun setTrialDays(value: Int) {
        trialDays = value
    }

    fun getTrialDaysLeftText(): String? = trialDaysLeftText

    fun setTrialDaysLeftText(value: String?) {
        trialDaysLeftText = value
    }

    fun getTrialExpiredText(): String? = trialExpiredText

    fun setTrialExpiredText(value: String?) {
        trialExpiredText = value
    }

    fun getImageKey(): String? = imageKey

    fun setImageKey(value: String?) {
        imageKey = value
    }

    fun getImageFile(): String? = imageFile

    fun setImageFile(value: String?) {
        imageFile = value
    }

    fun getImagePath(): String = imagePath

    fun setImagePath(value: String) {
        imagePath = value
    }

    fun getWatchRewardText(): CharSequence? = watchRewardText

    fun setWatchRewardText(value: CharSequence?) {
        watchRewardText = value
    }

    fun getOnTry(): () -> Unit = onTry

    fun setOnTry(value: () -> Unit) {
        onTry = value
    }

    fun getOnNotNow(): () -> Unit = onNotNow

    fun setOnNotNow(value: () -> Unit) {
        onNotNow = value
    }

    fun getOnCancel(): (() -> Unit)? = onCancel

    fun setOnCancel(value: (() -> Unit)?) {
        onCancel = value
    }

    companion object {
        /**
         * Shared by every dialog instance of every subclass.
         */
        private val manager = DialogManager()
    }
}
