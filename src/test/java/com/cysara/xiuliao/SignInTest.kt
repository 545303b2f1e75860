/*
 * Tests start-up routing, registration with an invite code, nickname setup and password login,
 * driven from the launcher through App.launch and App.next against the test server. A private
 * helper fills the register form and submits it. Refusals are checked through the latest toast and
 * by the screen staying open.
 */
package com.cysara.xiuliao

import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.remote.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.App
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private fun type(activity: android.app.Activity, id: Int, text: String) =
        activity.findViewById<EditText>(id).setText(text)

    /**
     * The invite code is typed into the confirmPasswordInput field; the screen is returned so
     * callers can check it stays open.
     */
    private fun register(name: String, invite: String = TestServer.INVITE_CODE): android.app.Activity {
        val screen = App.launch()
        type(screen, R.id.usernameInput, name)
        type(screen, R.id.passwordInput, TestServer.PASSWORD)
        type(screen, R.id.confirmPasswordInput, invite)
        screen.findViewById<TextView>(R.id.submitButton).performClick()
        return screen
    }

    @Test
    fun `J1 start-up routing`() {
        // With no stored session, the launcher routes to the register screen.
        assertTrue(App.launch() is RegisterActivity)
    }

    @Test
    fun `J1 a stored session skips sign-in, and a pending nickname comes first`() {
        val name = TestServer.newName()
        register(name)
        assertTrue(App.next() is RegisterNicknameActivity)
        // Relaunching after registering still routes to the nickname step.
        assertTrue(App.launch() is RegisterNicknameActivity)
        // Clearing auth_flow drops the pending nickname step but keeps the session, so the
        // launcher goes straight to the main screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_flow", 0).edit().clear().commit()
        assertTrue(App.launch() is MainActivity)
    }

    @Test
    fun `J3 register with an invite code`() {
        val name = TestServer.newName()
        register(name)
        val next = App.next()
        assertTrue(next is RegisterNicknameActivity)
        // The nickname field starts filled with the username.
        assertEquals(name, next.findViewById<EditText>(R.id.nicknameInput).text.toString())
    }

    @Test
    fun `J3 a wrong invite code shows the server's error`() {
        val screen = register(TestServer.newName(), "WRONG-CODE")
        App.waitUntil { App.toast() == "邀请码无效" }
        assertTrue(screen is RegisterActivity && !screen.isFinishing)
    }

    @Test
    fun `J3 the form refuses a short name or password before asking the server`() {
        val screen = register("ab")
        // Both toasts are asserted straight after the click with no waiting, so these checks run
        // locally: names need 3 characters and passwords 8, and "short" has only 5.
        assertEquals("用户名至少 3 个字符", App.toast())
        screen.findViewById<EditText>(R.id.usernameInput).setText(TestServer.newName())
        screen.findViewById<EditText>(R.id.passwordInput).setText("short")
        screen.findViewById<TextView>(R.id.submitButton).performClick()
        assertEquals("密码至少 8 个字符", App.toast())
    }

    @Test
    fun `J4 set the nickname after registering`() {
        val name = TestServer.newName()
        register(name)
        val nickname = App.next()
        type(nickname, R.id.nicknameInput, "小明")
        nickname.findViewById<TextView>(R.id.saveButton).performClick()
        assertTrue(App.next() is MainActivity)
        // The token is read from the session the nickname screen stored, so the display name is
        // checked on the server.
        val token = SessionStore(nickname).getToken()
        assertEquals("小明", TestServer.call("GET", "api/auth/me", token).get("displayName").asString)
    }

    @Test
    fun `J2 log in with account and password`() {
        val name = TestServer.newName()
        TestServer.register(name)
        val register = App.launch()
        register.findViewById<TextView>(R.id.cancelButton).performClick()
        val login = App.next()
        assertTrue(login is LoginActivity)
        type(login, R.id.usernameInput, name)
        type(login, R.id.passwordInput, "wrong-password")
        login.findViewById<TextView>(R.id.loginButton).performClick()
        App.waitUntil { App.toast() == "账号或密码错误" }
        // After the refused attempt, App.signIn runs the whole flow again with the right password.
        assertTrue(App.signIn() is MainActivity)
    }
}
