package app.chat2;

import android.content.Context;

import app.network.ContextInterceptor;
import coil.disk.DiskCache;
import com.cysara.xiuliao.ImApp;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

/**
 * Lazy supplier with two modes. Value 0 builds a client with a mode-2 ContextInterceptor added.
 * Any other value builds the disk cache for message images.
 */
public final class ImageCacheSupplier implements Function0 {
    public final int switching_field;
    public final ImApp app;

    public ImageCacheSupplier(ImApp imApp, int i) {
        this.switching_field = i;
        this.app = imApp;
    }

    @Override
    public final Object invoke() {
        Context context = this.app;
        switch (this.switching_field) {
            case 0:
                AtomicInteger atomicInteger = ImApp.activeCount;
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                ContextInterceptor interceptor = new ContextInterceptor(2, context);
                clientBuilder.addInterceptor(interceptor);
                return clientBuilder.build();
            default:
                AtomicInteger atomicInteger2 = ImApp.activeCount;
                DiskCache.Builder diskCacheBuilder = new DiskCache.Builder();
                // The cache sits under the app cache directory, which the system may clear when
                // storage runs low.
                File file = new File(context.getCacheDir(), "message_images");
                diskCacheBuilder.directory(file);
                diskCacheBuilder.maxSizePercent(0.0);
                // 268435456 bytes is 256 MiB.
                diskCacheBuilder.maxSizeBytes(268435456L);
                return diskCacheBuilder.build();
        }
    }
}
