/*
 * Adapter positions are one ahead of items because the camera tile sits at position 0. Every
 * selection change redraws all rows with notifyDataSetChanged and then reports the new count
 * through onSelectionCountChanged. Photos and videos share one holder layout, and binding resets
 * each view so recycled rows show no stale state.
 */
package app.chat3

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.listeners.ClickHandler
import app.ui.handlers.ClickListener
import coil.load
import com.cysara.xiuliao.R

/**
 * Recent photos and videos in the chat's attachment sheet. Position 0 is the camera tile
 * (onCameraClick); the others are [items]. A tap on a photo selects it and opens it in the editor
 * (onMediaClick); a tap on a video toggles it. Edited photos are kept in [uriOverrides].
 */
class MediaAttachmentAdapter(
    val maxSelection: Int,
    val onMediaClick: (DeviceMedia) -> Any?,
    val onSelectionCountChanged: (Int) -> Any?,
    val onCameraClick: () -> Unit,
) : RecyclerView.Adapter<MediaPickerHolder>() {
    val items = ArrayList<DeviceMedia>()
    /**
     * Insertion order is the badge number, so removing an item renumbers every item picked after
     * it.
     */
    val selectedUris = LinkedHashSet<Uri>()
    /**
     * Maps an original uri to its edited copy. Thumbnails show the copy, while selection and
     * itemFor still use the original uri.
     */
    val uriOverrides = HashMap<Uri, Uri>()

    /**
     * Only the list is replaced; selectedUris and uriOverrides keep entries even for media no
     * longer listed.
     */
    fun setItems(list: List<DeviceMedia>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns null when the uri is not in the current list.
     */
    fun itemFor(uri: Uri): DeviceMedia? = items.firstOrNull { it.uri == uri }

    /**
     * The extra cell is the camera tile, so an empty list still shows one cell.
     */
    override fun getItemCount(): Int = items.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaPickerHolder =
        MediaPickerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media_picker, parent, false))

    override fun onBindViewHolder(holder: MediaPickerHolder, position: Int) {
        if (position == 0) {
            holder.thumbView.setImageResource(android.R.drawable.ic_menu_camera)
            holder.thumbView.scaleType = ImageView.ScaleType.CENTER
            holder.durationView.visibility = View.GONE
            holder.checkView.visibility = View.GONE
            holder.itemView.setOnClickListener(ClickListener(18, this))
            return
        }
        val media = items[position - 1]
        holder.thumbView.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.thumbView.load(uriOverrides[media.uri] ?: media.uri) {
            placeholder(android.R.drawable.ic_menu_gallery)
            error(android.R.drawable.ic_menu_gallery)
        }
        holder.durationView.visibility = if (media.isVideo) View.VISIBLE else View.GONE
        // Integer division truncates, so 65,900 ms gives 65 s and is shown as 1:05. The text is
        // set for photos too, but stays hidden.
        val seconds = media.durationMs / 1000
        holder.durationView.text = String.format("%d:%02d", seconds / 60, seconds % 60)
        // indexOf walks the set in insertion order and returns -1 when the item is unselected; the
        // second pick shows 2.
        val order = selectedUris.indexOf(media.uri)
        holder.checkView.visibility = View.VISIBLE
        holder.checkView.text = if (order >= 0) (order + 1).toString() else ""
        holder.checkView.isSelected = order >= 0
        // The number badge takes an item out of the selection.
        holder.checkView.setOnClickListener {
            // order was captured at bind time. Every change calls notifyDataSetChanged, so rows
            // rebind and the captured value stays current.
            if (order >= 0) {
                selectedUris.remove(media.uri)
                notifyDataSetChanged()
                onSelectionCountChanged(selectedUris.size)
            }
        }
        holder.itemView.setOnClickListener(ClickHandler(5, media, View.OnClickListener { toggle(holder, media) }, this, holder))
    }

    private fun toggle(holder: MediaPickerHolder, media: DeviceMedia) {
        // A true result from remove means the item was selected and is now dropped. Otherwise it
        // is added only below maxSelection. With maxSelection 9 and nine already picked, a tenth
        // tap shows the toast and changes nothing.
        if (!selectedUris.remove(media.uri)) {
            if (selectedUris.size >= maxSelection) {
                Toast.makeText(holder.itemView.context, "最多只能选择 $maxSelection 个媒体", Toast.LENGTH_SHORT).show()
                return
            }
            selectedUris.add(media.uri)
        }
        notifyDataSetChanged()
        onSelectionCountChanged(selectedUris.size)
    }
}

/**
 * The same holder serves both the camera tile and media rows.
 */
class MediaPickerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val thumbView: ImageView = itemView.findViewById(R.id.pickerThumb)
    val durationView: TextView = itemView.findViewById(R.id.pickerDuration)
    val checkView: TextView = itemView.findViewById(R.id.pickerCheck)
}
