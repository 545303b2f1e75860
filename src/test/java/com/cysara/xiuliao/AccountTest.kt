/*
 * Drives the account screens end to end under Robolectric against the test server: changing avatar
 * and nickname in the account centre, logging out from three places, and being sent to sign-in
 * when the session can no longer be refreshed. Each test registers its own user from
 * TestServer.newName(), opens the Me tab with meTab, and then checks both the views and the
 * server's account record through TestServer.call. confirm always acts on the newest dialog, so it
 * must run right after the click that opens that dialog. Activities started for a result are
 * recorded by Robolectric's shadows, and the tests hand the results back by hand.
 */
package com.cysara.xiuliao

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.remote.SessionStore
import coil.drawable.CrossfadeDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testsupport.App
import testsupport.TestServer
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private fun click(activity: Activity, id: Int) = activity.findViewById<android.view.View>(id).performClick()

    /** Taps the latest dialog's positive button, after typing [text] into its field if given. */
    private fun confirm(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        text?.let { findEdit(dialog).setText(it) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Walks the dialog's view tree depth first and returns the first EditText it finds; the !!
     * makes confirm(text) throw on a dialog that has no field.
     */
    private fun findEdit(dialog: AlertDialog): EditText {
        fun walk(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(dialog.window!!.decorView)!!
    }

    /** Opens the Me tab on the main screen and waits for its header to load. */
    private fun meTab(main: Activity, name: String): Activity {
        click(main, R.id.nav_me)
        // The header counts as loaded once the username text equals the signed-in name; the ?.
        // allows for the view not being inflated yet.
        App.waitUntil { main.findViewById<TextView>(R.id.usernameText)?.text.toString() == name }
        return main
    }

    /** The bitmap shown by [view], once Coil has loaded it. */
    private fun shownBitmap(view: ImageView) = when (val d = view.drawable) {
        is CrossfadeDrawable -> (d.end as? BitmapDrawable)?.bitmap
        is BitmapDrawable -> d.bitmap
        else -> null
    }

    /**
     * Writes a small PNG into the activity's cache directory and returns a file Uri, so the picker
     * result points at a real image the app can read and upload.
     */
    private fun smallPng(activity: Activity): Uri {
        val file = File(activity.cacheDir, "picked.png")
        file.writeBytes(Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP8z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg=="))
        return Uri.fromFile(file)
    }

    @Test
    fun `J30 account centre - view, change avatar, change nickname`() {
        val name = TestServer.newName()
        val main = meTab(App.signIn(name), name)
        click(main, R.id.meAccountCenter)
        val account = App.next() as AccountCenterActivity
        val nickname = account.findViewById<TextView>(R.id.accountStatus)
        App.waitUntil { nickname.text.toString() == name }

        click(account, R.id.changePhotoButton)
        // Robolectric records the picker instead of launching it; the check below confirms it is a
        // GET_CONTENT request, and receiveResult then delivers the picked file to the account
        // centre.
        val picker = shadowOf(account).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(account).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(smallPng(account)))
        App.waitUntil { App.toast() == "头像已更新" }
        val token = SessionStore(account).getToken()
        // The server's record must now hold an avatar path under media/. It is read with the token
        // the app stored, so it is the same account.
        val avatarUrl = TestServer.call("GET", "api/auth/me", token).get("avatarUrl").asString
        assertTrue(avatarUrl.startsWith("media/"))
        val avatar = account.findViewById<ImageView>(R.id.accountAvatar)
        // Coil loads the image asynchronously; shownBitmap returns null until a bitmap is shown,
        // directly or as the end of a crossfade.
        App.waitUntil { shownBitmap(avatar) != null }

        // The button with id changePasswordButton opens a dialog with a text field; the two checks
        // below show that the confirmed text becomes both the shown nickname and the server's
        // displayName.
        click(account, R.id.changePasswordButton)
        confirm("新昵称")
        App.waitUntil { nickname.text.toString() == "新昵称" }
        assertEquals("新昵称", TestServer.call("GET", "api/auth/me", token).get("displayName").asString)

        // Back on the Me tab, the account centre's result reloads the header.
        account.onBackPressedDispatcher.onBackPressed()
        assertTrue(account.isFinishing)
        // The Me tab started the account centre for a result. Passing the finished activity's
        // result code and intent back to the Me tab is what makes its result handling run and
        // reload the header.
        val started = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(started.intent, shadowOf(account).resultCode, shadowOf(account).resultIntent)
        App.waitUntil { main.findViewById<TextView>(R.id.usernameText).text.toString() == "新昵称" }
    }

    @Test
    fun `J5 log out from the account centre, and a restart asks for sign-in again`() {
        val name = TestServer.newName()
        val main = meTab(App.signIn(name), name)
        click(main, R.id.meAccountCenter)
        val account = App.next()
        // In this screen the button with id payoutAccountButton opens the logout confirmation that
        // confirm() accepts.
        click(account, R.id.payoutAccountButton)
        confirm()
        assertTrue(App.next() is LoginActivity)
        assertEquals(null, SessionStore(account).getToken())
        // Once the token is cleared, the test expects a new launch of the app to land on
        // RegisterActivity rather than on the main screen.
        assertTrue(App.launch() is RegisterActivity)
    }

    @Test
    fun `J5 log out from the Me tab and from its privacy settings`() {
        val name = TestServer.newName()
        val main = meTab(App.signIn(name), name)
        click(main, R.id.meLogout)
        confirm()
        assertTrue(App.next() is LoginActivity)
        assertEquals(null, SessionStore(main).getToken())

        // A second user signs in, so the privacy-settings logout is tested from a new session
        // rather than after the first logout.
        val other = TestServer.newName()
        val again = meTab(App.signIn(other), other)
        click(again, R.id.mePrivacy)
        val settings = App.next()
        assertTrue(settings is MeSettingsActivity)
        click(settings, R.id.meSettingsLogout)
        confirm()
        assertTrue(App.next() is LoginActivity)
        assertEquals(null, SessionStore(settings).getToken())
    }

    @Test
    fun `session gone - a refused refresh opens the login screen with the account message`() {
        val name = TestServer.newName()
        val main = meTab(App.signIn(name), name)
        // Another client rotates the refresh token, so the app's copy is no longer good.
        TestServer.call("POST", "api/auth/refresh", null, mapOf("refreshToken" to SessionStore(main).getRefreshToken()))
        // Expiring the access tokens forces the app's next request to try its refresh token, which
        // has already been rotated away.
        TestServer.server.expireAccessTokens()
        click(main, R.id.meAccountCenter)
        // The first activity started is the account centre; the refused refresh then starts
        // LoginActivity, which is the next one.
        App.next()
        val login = App.next()
        assertTrue(login is LoginActivity)
        assertEquals("登录状态已失效，请重新登录", login.intent.getStringExtra("account_message"))
        // The login screen shows the message (the account centre then toasts its own failure).
        assertTrue(ShadowToast.showedToast("登录状态已失效，请重新登录"))
        // The refused refresh also clears the stored session, so a restart would not reuse it.
        assertEquals(null, SessionStore(main).getToken())
    }
}
