/*
 * Shows the page from the "url" argument in a WebView with JavaScript and DOM storage enabled.
 * Links to the same host load in place, and links to any other host open in WebViewActivity.
 */
package app.chat3

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.cysara.xiuliao.WebViewActivity

class WebPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Links within the tab's site stay in the tab; a link to another site opens in
                // WebViewActivity, so the tab keeps its page.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (Uri.parse(url).host == Uri.parse(requireArguments().getString("url") ?: "").host) return false
                    startActivity(Intent(requireContext(), WebViewActivity::class.java).putExtra("url", url))
                    return true
                }
            }
            webChromeClient = WebChromeClient()
            // requireArguments throws if the fragment was created without an arguments bundle.
            loadUrl(requireArguments().getString("url") ?: "")
        }
    }
}
