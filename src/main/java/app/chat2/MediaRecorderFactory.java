/*
 * Creates a MediaRecorder with the chat activity as its context.
 */
package app.chat2;

import android.media.MediaRecorder;

import com.cysara.xiuliao.ChatActivity;

public abstract class MediaRecorderFactory {

    public static MediaRecorder createRecorder(ChatActivity chatActivity) {
        return new MediaRecorder(chatActivity);
    }
}
