package app.chat3

import android.view.View
import app.chat.model.ConversationItem

/**
 * Long press on a conversation row: the pressed row view (menu anchor) and its item.
 */
typealias ItemLongClickHandler = (View, ConversationItem) -> Unit
