/*
 * Shows one of two web pages, chosen by the "webViewLoad" extra, with a matching title, and keeps
 * the page hidden behind a progress animation until it loads. init picks the page from the extra.
 * setupViews installs a client whose onPageFinished shows the WebView, hides the animation and
 * scrolls to the top.
 */
package com.renritix.sdns.ui.screen.setting

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.renritix.R
import app.databinding.ActivityWebViewLoadBinding

class WebViewLoadActivity : AppCompatActivity() {

    lateinit var binding: ActivityWebViewLoadBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebViewLoadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
        setupViews()
    }

    private fun setupViews() {
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                binding.webView.visibility = View.VISIBLE
                binding.progressAnimation.visibility = View.GONE
                // Once the page has rendered, the scroll position is reset to the top.
                binding.webView.scrollTo(0, 0)
            }
        }
        binding.ivBack.setOnClickListener {
            // Back goes through the override below, so leaving plays the reverse slide animation.
            onBackPressed()
        }
    }

    private fun init() {
        // Only the values "about" and "support" load a page; a missing, null or other value leaves
        // the WebView empty and the progress animation showing.
        if (intent.hasExtra("webViewLoad") && intent.getStringExtra("webViewLoad") != null) {
            val loadAboutUs: Boolean =
                intent.getStringExtra("webViewLoad").toString() == "about"
            if (loadAboutUs) {
                binding.webView.loadUrl("https://www.vendor.example/about-us/")
                binding.tvTitle.text = this.resources.getString(R.string.about_us)
            } else {
                if (intent.getStringExtra("webViewLoad").toString() == "support") {
                    binding.webView.loadUrl("https://www.vendor.example/faq/")
                    binding.tvTitle.text = this.resources.getString(R.string.support)
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
}
