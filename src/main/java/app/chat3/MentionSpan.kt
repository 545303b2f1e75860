/*
 * Makes a mention clickable and passes the user name to the adapter's onMentionUser, except for
 * the everyone mention "所有人".
 */
package app.chat3

import android.text.style.ClickableSpan
import android.view.View

class MentionSpan(
    private val userName: String,
    private val owner: MessageAdapter
) : ClickableSpan() {

    override fun onClick(widget: View) {
        if (userName == "所有人") return
        owner.onMentionUser.invoke(userName)
    }
}
