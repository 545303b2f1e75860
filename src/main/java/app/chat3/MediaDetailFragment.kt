/*
 * Full-screen viewer for one chat message's media. onViewCreated creates the repository and caches
 * the views. onStart then finds the message from the fragment arguments and downloads its
 * attachment. An image is shown in the ZoomImageView through Glide, and a video file is handed to
 * VideoPlayerActivity. The zoom buttons act on that same image view by changing its zoomMatrix and
 * scale directly.
 */
package app.chat3

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.chat.model.ChatMessage
import app.remote.ChatRepository
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cysara.xiuliao.R
import com.cysara.xiuliao.VideoPlayerActivity
import kotlinx.coroutines.launch

/**
 * 全屏查看图片/视频详情的 Fragment。
 */
class MediaDetailFragment : Fragment() {

    private var repository: ChatRepository? = null
    private var progressBar: ProgressBar? = null
    private var txtHint: TextView? = null
    private var zoomBar: LinearLayout? = null
    private var txtZoom: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_media_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        repository = ChatRepository(requireContext())

        progressBar = view.findViewById(R.id.progressBar)
        txtHint = view.findViewById(R.id.txtHint)
        zoomBar = view.findViewById(R.id.zoomBar)
        txtZoom = view.findViewById(R.id.txtZoom)

        view.findViewById<View>(R.id.btnZoomIn).setOnClickListener {
            // Each tap enlarges by 25 percent of the current scale, capped at maxScale.
            adjustZoom(25, zoomBar, txtZoom)
        }
        view.findViewById<View>(R.id.btnZoomReset).setOnClickListener {
            resetZoom(zoomBar, txtZoom)
        }
    }

    override fun onStart() {
        super.onStart()
        val repository = repository ?: return
        // The work runs in the view's lifecycle scope, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val key = resolveKey(repository)
            val msg = key?.let { repository.getMessage(it) }
            // With no key or no message, the screen is left as it is and the progress bar never
            // appears.
            if (msg == null) return@launch
            val type = mediaType(msg)
            progressBar?.visibility = View.VISIBLE
            if (type == MessageTypes.VIDEO) txtHint?.text = "正在下载视频…"
            // Every msgtype other than m.video, UNKNOWN included, is loaded as an image.
            val mimeType = when (type) {
                MessageTypes.VIDEO -> "video/*"
                else -> "image/*"
            }
            val attachment = repository.downloadMedia(msg)
            progressBar?.visibility = View.GONE
            // A null download means failure: the hint shows an error and nothing is displayed.
            if (attachment == null) {
                txtHint?.text = "加载失败"
                return@launch
            }
            txtHint?.visibility = View.GONE
            if (mimeType.startsWith("image/") || mimeType.isEmpty()) {
                // The views are looked up again because the coroutine may resume after the view is
                // gone; the ?. calls then do nothing.
                val imgView = view?.findViewById<ZoomImageView>(R.id.imgPreview)
                val btnZoomIn = view?.findViewById<View>(R.id.btnZoomIn)
                val btnZoomReset = view?.findViewById<View>(R.id.btnZoomReset)

                Glide.with(requireContext()).load(attachment).into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // ZoomImageView 自己处理图片显示和缩放
                        imgView?.visibility = View.VISIBLE
                        imgView?.setImageDrawable(resource)
                        // fitToView sizes the image to the view and sets scale back to 1. The zoom
                        // buttons only appear once an image is ready.
                        imgView?.fitToView()
                        btnZoomIn?.visibility = View.VISIBLE
                        btnZoomReset?.visibility = View.VISIBLE
                    }
                    // When Glide clears the load, the drawable is dropped so the view stops
                    // drawing the released resource.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        imgView?.setImageDrawable(null)
                    }
                })
            } else if (mimeType.startsWith("video/")) {
                // The downloaded file plays in the app's video player screen.
                startActivity(
                    Intent(requireContext(), VideoPlayerActivity::class.java)
                        .putExtra("video_url", attachment.toURI().toString())
                        .putExtra("video_title", msg.body ?: "视频")
                )
            } else {
                txtHint?.text = "无法预览此文件类型"
            }
        }
    }

    /**
     * Returns the event ID to show. If lookupEventId is present, its value is ignored and
     * lookupIndex picks a position in the room's full message list; otherwise eventId is used. For
     * example, index 3 of 10 messages gives msgs[3].eventId, while a missing index (-1) or an
     * out-of-range index gives null.
     */
    private suspend fun resolveKey(repository: ChatRepository): String? {
        val args = arguments ?: return null
        val roomId = args.getString("roomId") ?: return null
        return if (args.getString("lookupEventId") != null) {
            val index = args.getInt("lookupIndex", -1)
            val msgs = repository.getMessages(roomId, Int.MAX_VALUE, true)
            if (index >= 0 && index < msgs.size) msgs[index].eventId else null
        } else {
            args.getString("eventId")
        }
    }

    /**
     * The message's msgtype, or UNKNOWN when it has none, so the result is never null.
     */
    private fun mediaType(msg: ChatMessage): String? {
        return msg.msgtype ?: MessageTypes.UNKNOWN
    }

    /** Zooms the preview by step percent of its current scale and shows the zoom bar. */
    private fun adjustZoom(step: Int, bar: LinearLayout?, label: TextView?) {
        val img = view?.findViewById<ZoomImageView>(R.id.imgPreview) ?: return
        // From scale 2, a step of 25 gives 2.5. From 4.5 it would give 5.625, which is capped to
        // 5, so the matrix factor is about 1.11, applied about the view centre.
        val target = (img.scale * (100 + step) / 100f).coerceAtMost(img.maxScale)
        val factor = target / img.scale
        img.zoomMatrix.postScale(factor, factor, img.width / 2f, img.height / 2f)
        // scale must track the matrix because ZoomScaleListener and the view's touch handling read
        // it.
        img.scale = target
        img.imageMatrix = img.zoomMatrix
        bar?.visibility = View.VISIBLE
        label?.text = "${(target * 100).toInt()}%"
    }

    /** Fits the preview back into the view. */
    private fun resetZoom(bar: LinearLayout?, label: TextView?) {
        view?.findViewById<ZoomImageView>(R.id.imgPreview)?.fitToView()
        bar?.visibility = View.VISIBLE
        // The label reads 100% because fitToView sets scale back to 1.
        label?.text = "100%"
    }

    /**
     * The Matrix msgtype for video, and the fallback used when a message has no msgtype.
     */
    private object MessageTypes {
        const val VIDEO = "m.video"
        const val UNKNOWN = "unknown"
    }
}
