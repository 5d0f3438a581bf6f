package com.melrorel.campusshield.webviews

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.melrorel.campusshield.R
import com.melrorel.campusshield.RESELLER_TERMS

/**
 * Shows the terms and conditions in a WebView.
 */
class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        // RESELLER_TERMS is used when set; otherwise a fixed terms address is loaded.
        val resellerTerms = RESELLER_TERMS ?: "https://portal.terms-host.example/terms/"
        // Needs setContentView first, or findViewById finds no WebView.
        findViewById<WebView>(R.id.termsWebview).loadUrl(resellerTerms)
    }
}
