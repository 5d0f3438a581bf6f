package com.melrorel.campusshield.helpers

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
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
    // Lazy matching removes each anchor from "<a" to the nearest "</a>", link text included.
    val pattern = Regex(pattern = "<a(.*?)(</a>)")
    return pattern.replace(input, "")
}

fun addHrefTags(input: String): String {
    var inputCopy = input
    // A URL runs until whitespace or end of input. Replacing by plain text wraps every repeat of a
    // URL once per match, so a repeated URL gets nested anchors.
    val pattern = Regex(pattern = "http://(.*?)(?=\\s|$)|https://(.*?)(?=\\s|$)")
    val matches = pattern.findAll(input)
    for (match in matches) {
        Log.d("Helper", match.value)
        inputCopy = inputCopy.replace(match.value,"<a href='${match.value}'>${match.value}</a>")
    }
    return inputCopy
}

fun getCountryIso(context: Context?): String {
    // The SIM country is preferred, then the network country, then the locale, and "US" is the
    // last resort.
    var iso: String = context?.let { it.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
        ?.run { if (TextUtils.isEmpty(simCountryIso)) networkCountryIso else simCountryIso }
        ?: ""

    if (TextUtils.isEmpty(iso)) {
        iso = Locale.getDefault().country
    }

    return if(TextUtils.isEmpty(iso)) "US" else iso
}

fun dpToPixels(context: Context?, dp: Float): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        context?.resources?.displayMetrics).toInt()
}

fun hasSecurePin(context: Context?) : Boolean {
    val settings = context?.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val pin = settings?.getString(context?.getString(R.string.secure_pin), null)
    // Only a stored PIN of exactly four characters counts as set.
    return pin != null && pin.length == 4
}

fun chatButtonEnabled(context: Context?) : Boolean {
    return emergencyChatEnabled(context) || nonEmergencyChatEnabled(context)
}

fun emergencyChatEnabled(context: Context?) : Boolean {
    val settings = context?.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val settingsPrefs = settings?.getString(context?.getString(R.string.institution_settings), "")
    val institutionSettings = Store().deserializeInstitutionSettings(settingsPrefs)
    return institutionSettings.emergencyChat
}

fun nonEmergencyChatEnabled(context: Context?) : Boolean {
    val settings = context?.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val featuresPrefs = settings?.getString(context?.getString(R.string.institution_features), "")
    val institutionFeatures = Store().deserializeInstitutionFeatures(featuresPrefs)
    for (features in institutionFeatures) {
        // Matching is case-insensitive, and a feature named "tip" counts as non-emergency chat.
        if (features.feature?.toLowerCase() == "tip") {
            return true
        }
    }
    return false
}
