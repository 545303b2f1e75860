package app.chat3

/** Ends and corners of the editor's strokes: rounded, or square and mitred. */
enum class BrushTip {
    ROUND,
    SHARP,
}
