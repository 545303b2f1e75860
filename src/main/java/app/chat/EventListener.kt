package app.chat

/**
 * Told when a sync round has run.
 */
fun interface EventListener {
    fun onEvent()
}
