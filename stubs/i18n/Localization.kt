// Stand-in for the app platform's localization: no translation tables here, so every text comes back as given.
package i18n

object Localization {
    fun translate(key: String): String = key

    fun getWatchVideoText(): CharSequence = translate("Watch video")
}
