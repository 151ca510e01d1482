package com.proj.eden.web

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.proj.eden.R

/**
 * Shows the page at the "url" extra (the terms and privacy pages) inside the app.
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val webView = findViewById<WebView>(R.id.webView)
        // Links stay in this WebView instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url").toString())
    }
}
