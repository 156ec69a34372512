// Stand-in for the app platform's device info: reads the screen size class from the system configuration.
package device

import android.content.res.Configuration
import android.content.res.Resources

object DeviceInfo {
    fun isSmallScreen(): Boolean {
        val layout = Resources.getSystem().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return layout == Configuration.SCREENLAYOUT_SIZE_SMALL
    }
}
