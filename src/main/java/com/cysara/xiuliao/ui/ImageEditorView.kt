package com.cysara.xiuliao.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.chat3.BrushTip
import app.chat3.EditorMode

/**
 * Shows [bitmap] fitted and centred, and records finger strokes over it while a tool is active.
 * Strokes are kept in bitmap coordinates; [currentBitmap] returns the image with them drawn in.
 */
class ImageEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /** One drag: its path in bitmap pixels and the paint settings it was drawn with. */
    class Stroke(val path: Path, val mode: EditorMode, val color: Int, val width: Float, val tip: BrushTip, val blockSize: Int)

    /** The image as first loaded; restoring goes back to it. */
    var originalBitmap: Bitmap? = null

    /** The image being edited, without the strokes. Call [refresh] after replacing it. */
    var bitmap: Bitmap? = null

    val strokes: MutableList<Stroke> = mutableListOf()

    /** Stroke width in view pixels. */
    var brushWidth: Float = 8f * resources.displayMetrics.density

    /** Mosaic cell size in view pixels; the mosaic stroke is twice as wide. */
    var mosaicBlockSize: Int = 16

    var brushColor: Int = Color.rgb(255, 59, 48)

    private var tool = EditorMode.NONE
    private var tip = BrushTip.ROUND
    private val fitMatrix = Matrix()
    private val inverse = Matrix()
    private var fitScale = 1f
    private var current: Stroke? = null
    private val mosaicCache = HashMap<Int, Bitmap>()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    fun setImage(image: Bitmap) {
        originalBitmap = image
        bitmap = image
        refresh()
    }

    fun setActiveTool(mode: EditorMode) {
        tool = mode
    }

    fun setBrushTip(brushTip: BrushTip) {
        tip = brushTip
    }

    /** Drops the strokes (already drawn into a new [bitmap]) and fits the image again. */
    fun refresh() {
        strokes.clear()
        current = null
        mosaicCache.clear()
        updateMatrix()
        invalidate()
    }

    /** The edited image with every stroke drawn in, or null when no image is loaded. */
    fun currentBitmap(): Bitmap? {
        val source = bitmap ?: return null
        if (strokes.isEmpty()) return source
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        strokes.forEach { drawStroke(canvas, it, source) }
        return result
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun updateMatrix() {
        val source = bitmap
        fitMatrix.reset()
        if (source == null || width <= 0 || height <= 0) return
        fitScale = minOf(width.toFloat() / source.width, height.toFloat() / source.height)
        fitMatrix.postScale(fitScale, fitScale)
        fitMatrix.postTranslate((width - source.width * fitScale) / 2f, (height - source.height * fitScale) / 2f)
        fitMatrix.invert(inverse)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        canvas.save()
        canvas.concat(fitMatrix)
        canvas.drawBitmap(source, 0f, 0f, bitmapPaint)
        strokes.forEach { drawStroke(canvas, it, source) }
        canvas.restore()
    }

    private fun drawStroke(canvas: Canvas, stroke: Stroke, source: Bitmap) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke.width
            strokeCap = if (stroke.tip == BrushTip.ROUND) Paint.Cap.ROUND else Paint.Cap.SQUARE
            strokeJoin = if (stroke.tip == BrushTip.ROUND) Paint.Join.ROUND else Paint.Join.MITER
            if (stroke.mode == EditorMode.MOSAIC) {
                shader = BitmapShader(mosaicOf(source, stroke.blockSize), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            } else {
                color = stroke.color
            }
        }
        canvas.drawPath(stroke.path, paint)
    }

    /** The image made of [block]-pixel cells: scaled down, then up without filtering. */
    private fun mosaicOf(source: Bitmap, block: Int): Bitmap = mosaicCache.getOrPut(block) {
        val small = Bitmap.createScaledBitmap(
            source,
            (source.width / block).coerceAtLeast(1),
            (source.height / block).coerceAtLeast(1),
            false,
        )
        Bitmap.createScaledBitmap(small, source.width, source.height, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (tool == EditorMode.NONE || bitmap == null) return super.onTouchEvent(event)
        val point = floatArrayOf(event.x, event.y)
        inverse.mapPoints(point)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val mosaic = tool == EditorMode.MOSAIC
                val stroke = Stroke(
                    Path().apply { moveTo(point[0], point[1]) },
                    tool,
                    brushColor,
                    (if (mosaic) mosaicBlockSize * 2f else brushWidth) / fitScale,
                    tip,
                    (mosaicBlockSize / fitScale).toInt().coerceAtLeast(2),
                )
                current = stroke
                strokes.add(stroke)
            }
            MotionEvent.ACTION_MOVE -> current?.path?.lineTo(point[0], point[1])
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> current = null
        }
        invalidate()
        return true
    }
}
