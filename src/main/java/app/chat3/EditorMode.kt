package app.chat3

/** What a finger drag does on the image editor: nothing, a coloured stroke, or a mosaic stroke. */
enum class EditorMode {
    NONE,
    DRAW,
    MOSAIC,
}
