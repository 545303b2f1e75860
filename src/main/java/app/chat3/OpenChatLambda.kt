/*
 * Opens a direct chat with one user. The fragment's spinner is shown while the repository opens
 * the room, then hidden. On success it starts the chat activity for that room, passing
 * fallbackName; on failure it shows a toast with the error message.
 */
package app.chat3

import android.view.View
import android.widget.Toast
import app.intent.ChatIntents

class OpenChatLambda(
    private val fragment: ContactsFragment,
    private val username: String,
    private val fallbackName: String,
) {
    /**
     * Must run in a coroutine while the fragment is attached, because it calls requireContext and
     * uses the fragment's lateinit views.
     */
    suspend operator fun invoke() {
        fragment.progressBar.visibility = View.VISIBLE
        val result = fragment.repository.openDirectRoom(username)
        fragment.progressBar.visibility = View.GONE
        result.onSuccess { directRoom ->
            fragment.startActivity(
                ChatIntents.chatIntent(
                    fragment.requireContext(),
                    directRoom.roomId,
                    fallbackName,
                    0,
                    null,
                ),
            )
        }.onFailure {
            Toast.makeText(fragment.requireContext(), it.message, Toast.LENGTH_SHORT).show()
        }
    }
}
