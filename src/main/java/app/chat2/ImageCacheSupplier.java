/*
 * Supplies one of two objects for the app, chosen by switching_field. Value 0 builds a client with
 * a ContextInterceptor in mode 2, bound to the app. Any other value builds an object rooted at a
 * message_images folder inside the app cache directory. A new object is built on every invoke.
 */
package app.chat2;

import android.content.Context;

import app.network.ContextInterceptor;
import com.cysara.xiuliao.ImApp;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;

public final class ImageCacheSupplier implements Function0 {
    public final int switching_field;
    public final ImApp app;

    public ImageCacheSupplier(ImApp imApp, int i) {
        this.switching_field = i;
        this.app = imApp;
    }

    @Override
    public final Object invoke() {
        String str;
        Context context = this.app;
        switch (this.switching_field) {
            case 0:
                AtomicInteger atomicInteger = ImApp.activeCount;
                L4.F_2 clientBuilder = new L4.F_2();
                ContextInterceptor interceptor = new ContextInterceptor(2, context);
                clientBuilder.a(interceptor);
                return new L4.G_2(clientBuilder);
            default:
                AtomicInteger atomicInteger2 = ImApp.activeCount;
                J2.a_2 diskCacheBuilder = new J2.a_2();
                // The folder sits under getCacheDir, so the system may delete its files when
                // storage runs low.
                File file = new File(context.getCacheDir(), "message_images");
                str = a5.A_2.v;
                diskCacheBuilder.a = O4.d_2.s(file);
                diskCacheBuilder.c = 0.0;
                // 268435456 equals 256 × 1024 × 1024. Field c is set to 0.0 next to it.
                diskCacheBuilder.f = 268435456L;
                return diskCacheBuilder.a();
        }
    }
}
