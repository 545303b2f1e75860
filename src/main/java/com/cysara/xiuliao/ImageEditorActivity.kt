/*
 * Opens an image for editing in an ImageEditorView, with brush, mosaic, text, crop, undo and redo
 * actions. onCreate wires each button to an EditorActionListener with its own code, each size
 * slider to an EditorSizeSetter, and each color swatch to a BrushColorClickListener. It then
 * decodes the image from "source_image_uri", scaled down if needed, and hands it to the editor.
 * The public helpers keep the tool panel, the swatch scale and the brush-tip toggles in step with
 * the active tool.
 */
package com.cysara.xiuliao

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.chat2.BrushColorClickListener
import app.chat2.EditorActionListener
import app.chat2.EditorSizeSetter
import app.chat2.SeekBarProgressListener
import app.chat3.EditorMode
import com.cysara.xiuliao.ui.ImageEditorView
import kotlin.math.max

class ImageEditorActivity : AppCompatActivity() {
    lateinit var editor: ImageEditorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_editor)

        editor = findViewById(R.id.editor_view)
        findViewById<View>(R.id.action_cancel).setOnClickListener(EditorActionListener(this, 0))
        findViewById<View>(R.id.action_send).setOnClickListener(EditorActionListener(this, 6))
        findViewById<View>(R.id.action_brush).setOnClickListener(EditorActionListener(this, 7))
        findViewById<View>(R.id.action_crop).setOnClickListener(EditorActionListener(this, 8))
        findViewById<View>(R.id.action_undo).setOnClickListener(EditorActionListener(this, 9))
        findViewById<View>(R.id.action_redo).setOnClickListener(EditorActionListener(this, 10))
        findViewById<View>(R.id.tool_brush).setOnClickListener(EditorActionListener(this, 1))
        findViewById<View>(R.id.tool_mosaic).setOnClickListener(EditorActionListener(this, 2))
        findViewById<View>(R.id.tool_text).setOnClickListener(EditorActionListener(this, 3))

        findViewById<SeekBar>(R.id.brush_size_seekbar).setOnSeekBarChangeListener(
            SeekBarProgressListener(EditorSizeSetter(this, 0)),
        )
        findViewById<SeekBar>(R.id.mosaic_size_seekbar).setOnSeekBarChangeListener(
            SeekBarProgressListener(EditorSizeSetter(this, 1)),
        )

        // Five swatches, each listener carrying its color and its view id so that the tapped
        // swatch can be highlighted.
        mapOf(
            R.id.color_red to Color.rgb(255, 59, 48),
            R.id.color_yellow to Color.rgb(255, 204, 0),
            R.id.color_green to Color.rgb(52, 199, 89),
            R.id.color_blue to Color.rgb(10, 132, 255),
            R.id.color_white to Color.WHITE,
        ).forEach { (id, color) ->
            findViewById<View>(id).setOnClickListener(BrushColorClickListener(this, color, id))
        }

        findViewById<View>(R.id.toggle_first).setOnClickListener(EditorActionListener(this, 4))
        findViewById<View>(R.id.toggle_second).setOnClickListener(EditorActionListener(this, 5))

        // At start the red swatch and the first tip toggle are shown as selected.
        highlightColor(R.id.color_red)
        highlightBrushTip(true)

        val imagePath = intent.getStringExtra("source_image_uri")
        // A missing extra gives a null uri, and the activity closes before any decoding.
        val uri = imagePath?.let(Uri::parse)

        if (uri == null) {
            finish()
            return
        }

        val bitmap = runCatching {
            // This first pass only reads the image size into the options and allocates no pixels.
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, this)
                }
            }

            // Double the sample size until the longer side fits within 4096 px.
            val sampleSize =
                generateSequence(1) { it * 2 }
                    .first { max(bounds.outWidth, bounds.outHeight) / it <= 4096 }

            // For a 9000×6000 image, 9000/1 and 9000/2 exceed 4096 but 9000/4 = 2250 fits, so the
            // sample size is 4 and the result is about 2250×1500. A null stream or failed decode
            // throws here and ends up as the runCatching failure.
            BitmapFactory.Options()
                .apply { inSampleSize = sampleSize }
                .let { decodeOptions ->
                    contentResolver.openInputStream(uri)?.use { stream ->
                        BitmapFactory.decodeStream(stream, null, decodeOptions)
                    }
                } ?: throw IllegalStateException("无法读取图片")
        }

        // The editor gets the bitmap only if decoding succeeded.
        bitmap.getOrNull()?.let(editor::setImage)
        // Any failure, whether the stream, the decode or the missing bitmap, shows a toast and
        // closes the editor.
        if (bitmap.exceptionOrNull() != null) {
            Toast.makeText(this, "图片打开失败", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    fun selectTool(tool: EditorMode) {
        editor.setActiveTool(tool)
        findViewById<View>(R.id.brush_config_panel).visibility = View.VISIBLE
        // Every tool other than MOSAIC shows the brush controls and the brush title.
        val mosaic = tool == EditorMode.MOSAIC
        findViewById<View>(R.id.brush_controls).visibility = if (mosaic) View.GONE else View.VISIBLE
        findViewById<View>(R.id.mosaic_controls).visibility = if (mosaic) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.brush_config_title).text = if (mosaic) "涂抹粗细" else "笔触粗细"
        // The inactive tool icon is dimmed to 0.55 opacity and the active one stays fully opaque.
        findViewById<View>(R.id.tool_brush).alpha = if (mosaic) 0.55f else 1f
        findViewById<View>(R.id.tool_mosaic).alpha = if (mosaic) 1f else 0.55f
    }

    fun resetTools() {
        // Clears the active tool, hides the size panel and restores both tool icons to full
        // opacity.
        editor.setActiveTool(EditorMode.NONE)
        findViewById<View>(R.id.brush_config_panel).visibility = View.GONE
        findViewById<View>(R.id.tool_brush).alpha = 1f
        findViewById<View>(R.id.tool_mosaic).alpha = 1f
    }

    fun highlightColor(selectedId: Int) {
        intArrayOf(
            R.id.color_red,
            R.id.color_yellow,
            R.id.color_green,
            R.id.color_blue,
            R.id.color_white,
        ).forEach { id ->
            findViewById<View>(id).apply {
                // The selected swatch is drawn at 1.25 times its size and all others at normal
                // size.
                scaleX = if (id == selectedId) 1.25f else 1f
                // Copies the scaleX just set so the swatch scales evenly.
                scaleY = scaleX
            }
        }
    }

    fun highlightBrushTip(round: Boolean) {
        // true highlights the first toggle and dims the second to half opacity; false does the
        // reverse.
        findViewById<View>(R.id.toggle_first).alpha = if (round) 1f else 0.5f
        findViewById<View>(R.id.toggle_second).alpha = if (round) 0.5f else 1f
    }
}
