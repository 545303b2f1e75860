/*
 * Shows one or more images full-screen from URLs carried by the launching intent. onCreate builds
 * the URL list and clamps the start index. It then pages through the URLs with the ViewPager2 when
 * the layout has one, or loads the chosen URL into the single ImageView with Coil otherwise,
 * passing the progress bar to the adapter or load listener.
 */
package com.cysara.xiuliao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import app.chat2.ImageLoadCallback
import app.chat2.ImagePageClickHandler
import app.chat2.ImagePreviewCloseClick
import app.chat2.ItemAdapter
import coil.load

class ImagePreviewActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        // Blank entries of "image_urls" are dropped; if none remain, a non-blank "image_url"
        // stands in as a one-item list, so ["", " "] plus "a" gives ["a"].
        val urls = intent.getStringArrayListExtra("image_urls")
            ?.filterNot(String::isBlank)
            .orEmpty()
            .ifEmpty {
                listOfNotNull(
                    intent.getStringExtra("image_url")
                        ?.takeIf(String::isNotBlank)
                )
            }

        // Without any usable URL the screen closes before any view is wired.
        if (urls.isEmpty()) {
            finish()
            return
        }

        // The list is non-empty here, so lastIndex is at least 0; with 3 URLs, 5 becomes 2 and -1
        // becomes 0.
        val initialIndex = intent.getIntExtra("image_index", DEFAULT_INDEX)
            .coerceIn(0, urls.lastIndex)

        val loadingView = findViewById<ProgressBar>(R.id.previewProgress)

        findViewById<View>(R.id.closePreviewButton).setOnClickListener(ImagePreviewCloseClick(this, 0))

        val viewPager = findViewById<ViewPager2>(R.id.previewPager)
        val singleImageView = findViewById<ImageView>(R.id.previewImage)
        findViewById<View>(R.id.previewRoot).setOnClickListener(
            ImagePageClickHandler(this, urls, viewPager, initialIndex)
        )

        // The pager takes precedence; the single image view is used only when the layout has no
        // pager.
        if (viewPager != null) {
            singleImageView?.visibility = View.GONE
            viewPager.visibility = View.VISIBLE
            viewPager.adapter = ItemAdapter(this, loadingView, urls)
            viewPager.setCurrentItem(initialIndex, false)
        } else if (singleImageView != null) {
            singleImageView.setOnClickListener(ImagePreviewCloseClick(this, 1))
            val url = urls[initialIndex]
            singleImageView.load(url) {
                listener(ImageLoadCallback(loadingView, this@ImagePreviewActivity, loadingView, 1))
            }
        }
    }
}
