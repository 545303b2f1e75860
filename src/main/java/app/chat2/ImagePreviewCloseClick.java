/*
 * Click listener that closes the image preview activity.
 */
package app.chat2;

import android.view.View;

import com.cysara.xiuliao.ImagePreviewActivity;

/**
 * Every kind value closes the preview, so the value passed in has no effect on
 * behavior.
 */
public final class ImagePreviewCloseClick implements View.OnClickListener {
    public final int kind;
    public final ImagePreviewActivity activity;

    public ImagePreviewCloseClick(ImagePreviewActivity imagePreviewActivity, int kind) {
        this.kind = kind;
        this.activity = imagePreviewActivity;
    }

    @Override
    public final void onClick(View view) {
        ImagePreviewActivity imagePreviewActivity = this.activity;
        // The three branches are identical, so a new kind value also closes the screen without
        // needing its own case.
        switch (this.kind) {
            case 0:
                imagePreviewActivity.finish();
                return;
            case 1:
                imagePreviewActivity.finish();
                return;
            default:
                imagePreviewActivity.finish();
                return;
        }
    }
}
