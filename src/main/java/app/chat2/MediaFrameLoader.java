package app.chat2;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class MediaFrameLoader {

    /**
     * The default thumbnail fits inside a 480 by 480 box, and the frame keeps its aspect ratio.
     */
    public static Bitmap getThumbnail(MediaMetadataRetriever mediaMetadataRetriever) {
        return getScaledThumbnail(mediaMetadataRetriever, 480, 480);
    }

    // Frame at 0.1 s, closest sync frame, scaled to fit the given size
    public static Bitmap getScaledThumbnail(MediaMetadataRetriever mediaMetadataRetriever, int width, int height) {
        return mediaMetadataRetriever.getScaledFrameAtTime(100000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
    }
}
