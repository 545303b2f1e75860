/*
 * Listens to a Coil image request on the preview screen. When loading succeeds, it hides one
 * progress bar. When loading fails, it hides the other bar and shows a short toast. Start and
 * cancel are ignored, so a cancelled request leaves both bars as they were.
 */
package app.chat2;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;
import com.cysara.xiuliao.ImagePreviewActivity;

/**
 * Both kind values behave alike. Success hides progressBar2 and failure hides
 * progressBar, so each bar must be passed in its matching slot.
 */
public final class ImageLoadCallback implements ImageRequest.Listener {
    public final int kind;
    /**
     * Hidden only when loading fails.
     */
    public final ProgressBar progressBar;
    public final ImagePreviewActivity activity;
    /**
     * Hidden only when loading succeeds.
     */
    public final ProgressBar progressBar2;

    public ImageLoadCallback(ProgressBar progressBar, ImagePreviewActivity imagePreviewActivity, ProgressBar progressBar2, int kind) {
        this.kind = kind;
        this.progressBar = progressBar;
        this.activity = imagePreviewActivity;
        this.progressBar2 = progressBar2;
    }

    /**
     * Does nothing here, so showing the bars before loading is left to the caller.
     */
    @Override
    public final void onStart(ImageRequest request) {
    }

    @Override
    public final void onCancel(ImageRequest request) {
    }

    // Loaded successfully
    @Override
    public final void onSuccess(ImageRequest request, SuccessResult result) {
        switch (this.kind) {
            case 0:
                progressBar2.setVisibility(View.GONE);
                return;
            default:
                progressBar2.setVisibility(View.GONE);
                return;
        }
    }

    // Loading failed
    @Override
    public final void onError(ImageRequest request, ErrorResult result) {
        // The activity is the toast's context. Nothing retries the request after a failure.
        ProgressBar progressBar = this.progressBar;
        ImagePreviewActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
                return;
            default:
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
