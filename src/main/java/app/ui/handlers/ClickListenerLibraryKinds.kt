// Library-internal branches split out of ClickListener.kt that nothing in the app reaches, kept out of the build.
package app.ui.handlers

import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View

import com.cysara.xiuliao.FriendRequestsActivity
import com.cysara.xiuliao.GroupMembersActivity
import com.cysara.xiuliao.LoginActivity
import com.cysara.xiuliao.MentionPickerActivity
import com.cysara.xiuliao.MyGroupsActivity
import com.cysara.xiuliao.MyQrActivity
import com.cysara.xiuliao.R
import com.cysara.xiuliao.RegisterActivity
import com.cysara.xiuliao.RoomMediaActivity
import com.cysara.xiuliao.UserSearchActivity
import com.cysara.xiuliao.VideoPlayerActivity
import com.cysara.xiuliao.WebViewActivity
import com.tougee.recorderview.SlidePanelView

import app.chat3.MediaAttachmentAdapter
import app.playerbase.PlayerBase
import app.playerimpl.PlayerEngine
import app.listeners.ButtonsPanel
import app.listeners.FragmentHolder
import app.listeners.PreferenceDialog
import app.listeners.ViewHolderItem
import app.recorder.SlideCallback
import app.trackselection.FeatureSet
import app.trackselection.SelectorParameters

/**
 * Routes a view click to one of several behaviours: kind picks the branch, and target is cast to
 * the object that branch acts on. A kind paired with the wrong target fails with
 * ClassCastException. The branches clear or mask an edit field, flip a preference, reset a
 * player's track choices, open or close the player's settings popup, start button animations, or
 * forward the click to a slide panel's callback. Any kind not matched, including negative ones,
 * goes to the slide panel branch.
 */
class ClickListener(
    val kind: Int,
    val target: Any,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                target as PanelEditText

                val et = target.editText

                // The click does nothing when the panel has no edit text.
                if (et != null) {
                    val textt = et.text
                    // When the clicked view holds focus, focus is moved to the edit field before
                    // clearing, so focus ends up in the field rather than on the clicked view.
                    if (view.hasFocus()) {
                        et.requestFocus()
                    }
                    textt?.clear()
                    // refreshIconState runs after the text change, so the icon matches the cleared
                    // field.
                    target.refreshIconState()
                }
            }

            1 -> (target as OptionsHandler).handleClick()
            2 -> {
                target as PasswordToggleHost
                target.editText?.let {
                    // Changing the transformation method re-sets the text, so the selection end is
                    // saved here and restored below; -1, meaning no selection, is not restored.
                    val selection = it.selectionEnd
                    val tm = target.editText?.transformationMethod
                    // Toggles between masked and plain text: a PasswordTransformationMethod is
                    // removed, and any other method, including none, is replaced by it.
                    if (tm is PasswordTransformationMethod) {
                        target.editText?.transformationMethod = null
                    } else {
                        target.editText?.transformationMethod =
                            PasswordTransformationMethod.getInstance()
                    }
                    if (selection >= 0) {
                        target.editText?.setSelection(selection)
                    }
                    target.refreshIconState()
                }
            }

            3 -> (target as PreferenceDialog).setToggled(!target.toggled)
            4 -> {
                target as FragmentHolder
                val controlView = target.owner;
                val player = controlView.player
                // Acts only when a player is set and supports(29) returns true; otherwise the
                // settings window stays open.
                if (player != null && (player as PlayerBase).supports(29)) {
                    ((controlView.player as PlayerEngine).trackParameters() as SelectorParameters).apply {
                        val builder = FeatureSet(this)
                        // New parameters are built from the current ones with overrides for type 1
                        // cleared and type 1 enabled, then applied; after that, row 1's subtext is
                        // set from a string resource and the window is closed.
                        builder.clearOverrides(1)
                        builder.setTypeDisabled(1, false)
                        val updated = builder.build()
                        (controlView.player as PlayerEngine).applyTrackParameters(updated)
                    }

                    controlView.settingsAdapter.subtexts[1] = controlView.resources.getString(2131886188)
                    controlView.settingsWindow.dismiss()
                }
            }

            5 -> {
                target as ViewHolderItem
                // temp is -1 when the holder has no bound adapter, the list has no adapter, K
                // returns -1, or the bound adapter is not the list's current adapter; otherwise
                // temp is the value K returns.
                var temp =
                    if (target.boundAdapter == null || target.ownerRecyclerView?.adapter == null) -1 else target.ownerRecyclerView?.K(target)
                        .let { if (it == -1 || target.boundAdapter !== target.ownerRecyclerView!!.adapter) -1 else it }

                // 0 opens the settings popup with the primary adapter and 1 with the secondary,
                // both anchored at anchorView, which must be non-null; any other value, -1
                // included, closes the popup.
                if (temp == 0) {
                    target.controls.showSettings(target.controls.primaryAdapter, target.controls.anchorView!!)
                } else if (temp == 1) {
                    target.controls.showSettings(target.controls.secondaryAdapter, target.controls.anchorView!!)
                } else target.controls.settingsWindow.dismiss()
            }

            6 -> {
                target as FragmentHolder
                val controlView = target.owner;
                val player = controlView.player
                if (player != null && (player as PlayerBase).supports(29)) {
                    ((controlView.player as PlayerEngine).trackParameters() as SelectorParameters).apply {
                        val builder = FeatureSet(this)
                        // Same guard as kind 4, but overrides for type 3 are cleared and size,
                        // language and role limits are reset, and no subtext changes before the
                        // window closes.
                        builder.clearOverrides(3)
                        builder.resetSizeLimits()
                        builder.resetLanguages()
                        builder.resetRoles()
                        val updated = builder.build()
                        (controlView.player as PlayerEngine).applyTrackParameters(updated)
                    }

                    controlView.settingsWindow.dismiss()
                }
            }

            7 -> {
                target as ButtonsPanel
                // Both animations are stopped first, so each click starts at most one animator
                // from a stopped state; a view that is neither ok nor cancel only stops them.
                target.stopAnimations()

                if (view.id == R.id.ok) {
                    target.okAnimator.start()
                } else if (view.id == R.id.cancel) {
                    target.cancelAnimator.start()
                }
            }

            else -> {
                target as SlidePanelView
                val callback = target.callback
                // A panel with no callback ignores the click; otherwise e(true) is called on the
                // callback's record view.
                if (callback != null) {
                    (callback as SlideCallback).recordView.e(true)
                }
            }
        }
    }
}
