/*
 * Small shared helpers: input validation with Android's Patterns, adding and stripping anchor tags
 * in text, country lookup with fallbacks, dp-to-pixel conversion, and flags read from the app's
 * shared preferences (a secure PIN and chat features). The rest cover permission checks, a
 * foreground check and a styled snackbar. The extension forms forward to the top-level functions,
 * and their @JvmName annotations keep the two from having the same JVM signature.
 */
package com.melrorel.campusshield.helpers

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import java.util.Locale

fun validateEmail(email: String) : Boolean {
    return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

fun validatePhone(phone: String) : Boolean {
    return !TextUtils.isEmpty(phone) && android.util.Patterns.PHONE.matcher(phone).matches()
}

fun stripHrefTags(input: String): String {
    // The lazy match runs from "<a" to the first "</a>", so the whole anchor, link text included,
    // is removed. For example, "see <a href='x'>x</a> now" becomes "see  now".
    val pattern = Regex(pattern = "<a(.*?)(</a>)")
    return pattern.replace(input, "")
}

@JvmName("stripHrefTagsOf")
fun String.stripHrefTags(): String = stripHrefTags(this)

@JvmName("addHrefTagsTo")
fun String.addHrefTags(): String = addHrefTags(this)

fun addHrefTags(input: String): String {
    // A URL runs until whitespace or end of input. Each match is wrapped where it stands, so a
    // repeated URL, or one that begins another, gets one anchor each time.
    val pattern = Regex(pattern = "http://(.*?)(?=\\s|$)|https://(.*?)(?=\\s|$)")
    // Each URL becomes an anchor whose href and link text are both the matched text; the match is
    // also written to the debug log.
    return pattern.replace(input) { match ->
        Log.d("Helper", match.value)
        "<a href='${match.value}'>${match.value}</a>"
    }
}

fun getCountryIso(context: Context?): String {
    // The SIM's country is preferred, then the network's. If both are empty or the context is
    // null, the default locale's country is used, and "US" is the last fallback.
    var iso: String = context?.let { it.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
        ?.run { if (TextUtils.isEmpty(simCountryIso)) networkCountryIso else simCountryIso }
        ?: ""

    if (TextUtils.isEmpty(iso)) {
        iso = Locale.getDefault().country
    }

    return if(TextUtils.isEmpty(iso)) "US" else iso
}

fun dpToPixels(context: Context?, dp: Float): Int {
    // Scales dp by the display density and truncates; for example, 16 dp at density 2.75 gives 44
    // pixels.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        context?.resources?.displayMetrics).toInt()
}

fun hasSecurePin(context: Context?) : Boolean {
    val settings = context?.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val pin = settings?.getString(context?.getString(R.string.secure_pin), null)
    // True only when a stored PIN is exactly four characters long; a null context or a missing PIN
    // gives false.
    return pin != null && pin.length == 4
}

fun chatButtonEnabled(context: Context?) : Boolean {
    return emergencyChatEnabled(context) || nonEmergencyChatEnabled(context)
}

@JvmName("chatButtonEnabledFor")
fun Context.chatButtonEnabled(): Boolean = chatButtonEnabled(this)

fun emergencyChatEnabled(context: Context?) : Boolean {
    val settings = context?.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val settingsPrefs = settings?.getString(context?.getString(R.string.institution_settings), "")
    val institutionSettings = Store().deserializeInstitutionSettings(settingsPrefs)
    // Reads the emergencyChat flag from the same stored settings that AppColors deserializes.
    return institutionSettings.emergencyChat
}

fun nonEmergencyChatEnabled(context: Context?) : Boolean {
    val settings = context?.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val featuresPrefs = settings?.getString(context?.getString(R.string.institution_features), "")
    val institutionFeatures = Store().deserializeInstitutionFeatures(featuresPrefs)
    for (features in institutionFeatures) {
        // Any feature named "tip", in any case, turns on non-emergency chat.
        if (features.feature?.toLowerCase() == "tip") {
            return true
        }
    }
    return false
}

fun isPermissionGranted(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

@JvmName("isPermissionGrantedTo")
fun Context.isPermissionGranted(permission: String): Boolean = isPermissionGranted(this, permission)

/*
 * Check if user has selected never ask again for the location permission
 * return true if user has selected never ask again
 */
fun isUserCheckNeverAskAgain(activity: Activity): Boolean {
    return !ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * True when the package's process is in the foreground, that is, one of its screens is showing.
 */
fun isAppOnForeground(context: Context, packageName: String): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // With no process list, the result is false.
    val appProcesses = activityManager.runningAppProcesses ?: return false
    return appProcesses.any {
        // A process matches only if its name equals the package name and its importance is
        // foreground.
        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == packageName
    }
}

fun showSnackBar(message: String, view: View) {
    // A null listener leaves the snackbar without a visible action button.
    val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Action", null)
    // The background uses the built-in emergency colour constant, not the institution colour that
    // AppColors loads.
    snackbar.view.setBackgroundColor(Color.parseColor(APP_COLOR_EMERGENCY))
    snackbar.show()
}
