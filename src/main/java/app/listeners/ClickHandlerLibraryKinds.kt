// Library-internal branches split out of ClickHandler.kt that nothing in the app reaches, kept out of the build.
package app.listeners

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cysara.xiuliao.ForwardPickerActivity
import com.cysara.xiuliao.RedPacketActivity
import com.cysara.xiuliao.RegisterNicknameActivity
import app.chat.model.AlbumImage
import app.chat.model.ChatMessage
import app.chat2.ClickDispatcher2
import app.chat2.DialogClickHandler2
import app.chat2.ForwardPickerCloseClick
import app.chat2.NicknameSetupAction
import app.chat3.DeviceMedia
import app.chat3.MediaAttachmentAdapter
import app.chat3.MediaPickerHolder
import app.chat3.MessageAdapter
import app.chat3.RichMessageViewHolder
import app.preview.ImagePreviewIntents
import d1.c0_2
import d1.d0_2
import F3.N_2
import kotlin.jvm.internal.Ref
import app.listeners.f_2
import app.listeners.o_2

/**
 * Each mode reads the four slots as different types; a slot of the wrong type throws
 * ClassCastException on click.
 */
class ClickHandler(
    val mode: Int,
    val first: Any,
    val second: Any,
    val third: Any,
    val fourth: Any,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val holder = first
        val res = second
        val settings = third
        val onMutateSettings = fourth
        when (mode) {
            0 -> {
                val adapter = holder as f_2
                val player = res as F1.e_2
                if (player.o(29)) {
                    val playerImpl = player as app.ui.insets.C_2
                    val builder = u1.h_2(playerImpl.T() as u1.i)
                    val track = onMutateSettings as o_2
                    val indexes = N_2.m(track.b)
                    builder.e(d0_2(settings as c0_2, indexes))
                    builder.i(track.a.b.c, false)
                    playerImpl.g0(builder.a())
                    when { adapter.f == 0 -> {
                        val st2 = adapter.g
                        with(st2.k0) { e[1] = track.c }
                    }
                    }
                    adapter.e.p0.dismiss()
                }
            }
        }
    }
}
