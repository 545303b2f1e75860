/*
 * A RecyclerView holder whose item view is a ZoomImageView.
 */
package app.chat2

import androidx.recyclerview.widget.RecyclerView
import app.chat3.ZoomImageView

internal class ImageHolder(
    val image: ZoomImageView
) : RecyclerView.ViewHolder(image)
