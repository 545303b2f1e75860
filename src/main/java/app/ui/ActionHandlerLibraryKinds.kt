// Library-internal branches split out of ActionHandler.kt that nothing in the app reaches, kept out of the build.
package app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.base.DatabaseConnectionConfig
import app.chat2.FriendRequestAcceptLambda
import app.chat.model.ChatMember
import app.chat.model.ChatMessage
import app.chat.model.ContactsResponse
import app.chat.model.Friend
import app.chat.model.RoomMediaItem
import app.chat.model.UserSummary
import app.chat3.ChatArchiveFragment
import app.chat3.ContactsFragment
import app.chat3.MediaAttachmentAdapter
import app.chat3.OpenChatLambda
import app.core.ChatLoader
import app.intents.ChatIntents
import app.loading.ImageLoadState
import app.members.MemberSelection
import app.room.DatabaseHolder
import app.schema.SchemaConfig
import app.schema.WriteConfig
import app.sqlite.DatabaseConnection
import app.sqlite.driver.ConnectionHandle
import com.cysara.xiuliao.ForwardPickerActivity
import com.cysara.xiuliao.FriendRequestsActivity
import com.cysara.xiuliao.MyGroupsActivity
import com.cysara.xiuliao.RoomMediaActivity
import com.cysara.xiuliao.UserSearchActivity
import java.io.IOException
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import kotlinx.coroutines.launch

/**
 * Adapts several unrelated callbacks to one Function1: kind picks the branch, target is cast to a
 * fixed type for that branch, and p1 is the call's argument. A kind paired with the wrong target
 * or argument type fails with ClassCastException. Branches that only change state return Unit, and
 * the others return a value read from or produced by the target.
 */
class ActionHandler(
    val kind: Int,
    val target: Any?
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val liveData = target as MergedLiveData
                liveData.h(p1)
                return Unit
            }

            1 -> {
                // The cast only checks the argument's type, and the exception itself is never
                // read: the only effect is marking the image load as failed.
                p1 as IOException
                (target as ImageLoadState).failed = true
                return Unit
            }

            2 -> {
                // p1 is only type-checked as Void?, and the branch returns whatever result the
                // loader currently holds.
                p1 as Void?
                return (target as ChatLoader).result
            }

            3 -> {
                return TypeReference.a(target as TypeReference, p1 as KTypeProjection)
            }

            4 -> {
                (target as DatabaseHolder).database = p1 as DatabaseConnection
                return Unit
            }

            5 -> {
                p1 as SchemaConfig
                target as WriteConfig
                throw NotImplementedError()
            }

            6 -> {
                // The handle is only type-checked, and the config is invoked with no arguments, so
                // its result does not depend on the handle.
                p1 as ConnectionHandle
                return (target as DatabaseConnectionConfig).invoke()
            }
        }
    }
}
