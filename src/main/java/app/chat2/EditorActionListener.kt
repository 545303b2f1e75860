/*
 * Turns an integer action code into one image-editor operation when the bound view is clicked, and
 * works directly on the activity's editor. Codes 0 to 9 each pick a step: close, choose a tool,
 * save, set the brush tip, rotate, mirror, crop, or undo. Any other code restores the original
 * image. The rotate, mirror, crop and restore branches call resetTools first, then replace
 * editor.bitmap and call refresh. Undo only drops the last stroke and redraws.
 */
package app.chat2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import app.chat3.BrushTip
import app.chat3.EditorMode
import com.cysara.xiuliao.ImageEditorActivity
import java.io.File
import java.io.FileOutputStream

class EditorActionListener(
    val activity: ImageEditorActivity,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            1 -> activity.selectTool(EditorMode.DRAW)
            2 -> activity.selectTool(EditorMode.MOSAIC)
            3 -> {
                val editor = activity.editor
                // With no current bitmap, nothing is saved and the activity stays open.
                val bitmap = editor.currentBitmap() ?: return
                // Any exception here goes to getOrElse, which shows a toast and returns without
                // setting a result. This covers directory creation, encoding and URI lookup.
                val uri = runCatching {
                    val dir = File(activity.cacheDir, "edited_images").apply { mkdirs() }
                    // The millisecond timestamp gives each save its own file, unless two saves
                    // land in the same millisecond.
                    val file = File(dir, "edited_${System.currentTimeMillis()}.jpg")
                    // check throws when compress returns false, so a failed encode takes the same
                    // toast path as an I/O error. use closes the stream in both cases.
                    FileOutputStream(file).use { output ->
                        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output))
                    }
                    // The authority must match a provider declared under this package name, or
                    // getUriForFile throws and the save is reported as failed.
                    FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.fileprovider",
                        file,
                    )
                }.getOrElse {
                    Toast.makeText(activity, "图片保存失败", Toast.LENGTH_SHORT).show()
                    return
                }
                // The caller gets the content URI as a string extra, and setResult has to run
                // before finish to be delivered.
                activity.setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra("edited_image_uri", uri.toString()),
                )
                activity.finish()
            }
            4 -> {
                activity.editor.setBrushTip(BrushTip.ROUND)
                activity.highlightBrushTip(true)
            }
            5 -> {
                activity.editor.setBrushTip(BrushTip.SHARP)
                activity.highlightBrushTip(false)
            }
            6 -> {
                activity.resetTools()
                val editor = activity.editor
                val matrix = Matrix().apply {
                    // A 90-degree rotation swaps the dimensions, so a 400x300 bitmap becomes
                    // 300x400.
                    postRotate(90.0f)
                }
                val bitmap = editor.currentBitmap()
                if (bitmap != null) {
                    editor.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    editor.refresh()
                }
            }
            7 -> {
                activity.resetTools()
                val editor = activity.editor
                val matrix = Matrix().apply {
                    // A negative x scale mirrors the image left to right and keeps its size.
                    postScale(-1.0f, 1.0f)
                }
                val bitmap = editor.currentBitmap()
                if (bitmap != null) {
                    editor.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    editor.refresh()
                }
            }
            8 -> {
                activity.resetTools()
                val editor = activity.editor
                val bitmap = editor.currentBitmap() ?: return
                // Center square crop: a 400x300 bitmap gives side 300, x offset (400-300)/2 = 50
                // and y offset 0.
                val side = minOf(bitmap.width, bitmap.height)
                editor.bitmap = Bitmap.createBitmap(
                    bitmap,
                    (bitmap.width - side) / 2,
                    (bitmap.height - side) / 2,
                    side,
                    side,
                )
                editor.refresh()
            }
            9 -> {
                val strokes = activity.editor.strokes
                // Removes only the newest stroke and does nothing on an empty list. invalidate is
                // enough because the bitmap is unchanged.
                if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex)
                activity.editor.invalidate()
            }
            else -> {
                activity.resetTools()
                // Points back at originalBitmap, which drops every rotation, flip and crop. Any
                // code outside 0 to 9 lands here.
                activity.editor.bitmap = activity.editor.originalBitmap
                activity.editor.refresh()
            }
        }
    }
}
