/*
 * Application class that supplies the app-wide Coil image loader with memory and disk caches. At
 * startup it reads the base URL, clears the stored "api_base" preference, creates notification
 * channels, initializes WebRTC and registers a tracker for activity lifecycle callbacks.
 */
package com.cysara.xiuliao

import android.app.Application
import app.chat2.AppForegroundTracker
import app.net.BaseUrls
import app.realtime.NotificationHelper
import app.rtc.WebRtcHolder
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import java.util.concurrent.atomic.AtomicInteger

class ImApp : Application(), ImageLoaderFactory {
    private val activityCallbacks = AppForegroundTracker(this)

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .crossfade(100)
            .respectCacheHeaders(false)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .memoryCache { MemoryCache.Builder(this).build() }
            .diskCache { DiskCache.Builder().directory(cacheDir.resolve("image_cache")).build() }
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        // Read only for its side effect; the value is discarded.
        BaseUrls.normalizedBaseUrl
        // Each launch drops any saved "api_base" value from this preferences file.
        applicationContext.getSharedPreferences("im_ha", MODE_PRIVATE)
            .edit().remove("api_base").apply()
        NotificationHelper.createChannels(this)
        WebRtcHolder.initialize(this)
        registerActivityLifecycleCallbacks(activityCallbacks)
    }

    companion object {
        @JvmField
        val activeCount = AtomicInteger(0)
    }
}
