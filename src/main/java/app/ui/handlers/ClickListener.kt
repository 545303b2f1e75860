/*
 * Handles clicks for several screens through one listener: kind picks the action and target is
 * cast to the type that action needs. Most kinds finish the target activity, kind 13 replaces
 * registration with a fresh login task, and kind 18 runs the adapter's camera callback. A target
 * of the wrong type fails with ClassCastException only when clicked.
 */
package app.ui.handlers

import android.content.Intent
import android.view.View

import com.cysara.xiuliao.FriendRequestsActivity
import com.cysara.xiuliao.GroupMembersActivity
import com.cysara.xiuliao.LoginActivity
import com.cysara.xiuliao.MentionPickerActivity
import com.cysara.xiuliao.MyGroupsActivity
import com.cysara.xiuliao.MyQrActivity
import com.cysara.xiuliao.RegisterActivity
import com.cysara.xiuliao.RoomMediaActivity
import com.cysara.xiuliao.UserSearchActivity
import com.cysara.xiuliao.VideoPlayerActivity
import com.cysara.xiuliao.WebViewActivity

import app.chat3.MediaAttachmentAdapter

/**
 * Nothing checks that kind and target match when the listener is built.
 */
class ClickListener(
    val kind: Int,
    val target: Any,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            8 -> (target as FriendRequestsActivity).finish()
            9 -> (target as GroupMembersActivity).finish()
            10 -> (target as MentionPickerActivity).finish()
            11 -> (target as MyGroupsActivity).finish()
            12 -> (target as MyQrActivity).finish()
            13 -> {
                target as RegisterActivity
                target.startActivity(
                    Intent(target, LoginActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                // NEW_TASK with CLEAR_TASK makes login the root of a new task, and finishAffinity
                // also closes activities beneath this one that share its affinity, so back cannot
                // return to them.
                target.finishAffinity()
            }

            14 -> {
                target as RoomMediaActivity
                target.finish()
            }

            15 -> (target as UserSearchActivity).finish()
            16 -> (target as VideoPlayerActivity).finish()
            17 -> (target as WebViewActivity).finish()
            18 -> (target as MediaAttachmentAdapter).onCameraClick.invoke()
            // No other kind is built.
            else -> {}
        }
    }
}
