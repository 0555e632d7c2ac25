/*
 * Stores the day/night choice as an AppCompatDelegate mode int in private preferences and applies
 * it to the whole process, following the system when nothing is stored. toggleDarkMode writes the
 * new mode and then reapplies it, so the stored and live modes match.
 */
package theme

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

/** Day/night for the whole app, kept in the "theme_prefs_key" preferences. */
object ThemeHelper {
    private const val NIGHT_MODE = "night_mode"

    private fun prefs(activity: Activity) =
        activity.getSharedPreferences("theme_prefs_key", Context.MODE_PRIVATE)

    fun applyTheme(activity: Activity) {
        AppCompatDelegate.setDefaultNightMode(
            prefs(activity).getInt(NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        )
    }

    /** Switches to the opposite of what the activity shows now. */
    fun toggleDarkMode(activity: Activity) {
        // The choice is decided from the current configuration, not from the stored int. Under
        // follow-system, a device already showing night therefore stores MODE_NIGHT_NO.
        val night = activity.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        prefs(activity).edit().putInt(
            NIGHT_MODE,
            if (night) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        ).apply()
        applyTheme(activity)
    }
}
