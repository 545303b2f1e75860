/*
 * Shows a web page from the intent's "url" extra under a toolbar titled by the "title" extra, with
 * JavaScript and DOM storage turned on. The page loads only on a fresh start. After recreation,
 * the state written in onSaveInstanceState is read back in onRestoreInstanceState.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import util.EdgeToEdgeInsets

class WebViewActivity : AppCompatActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        EdgeToEdgeInsets.applyToolbarInsets(this, toolbar, findViewById(R.id.web_container))
        val title = intent.getStringExtra("title").orEmpty()
        toolbar.apply {
            this.title = title.ifBlank { "网页" }
            setNavigationOnClickListener { finish() }
        }

        webView = findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()
        }

        if (savedInstanceState == null) {
            webView.loadUrl(intent.getStringExtra("url").orEmpty())
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Releases the WebView's resources; it must not be used after this.
        webView.destroy()
        super.onDestroy()
    }
}
