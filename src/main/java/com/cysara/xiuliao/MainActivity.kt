/*
 * Hosts the home screen's tabs. Every bottom-navigation selection goes through showTab, which
 * keeps one fragment per tab under the tag "tab_<itemId>" and hides the rest, so refreshRooms and
 * refreshFriends can find a live tab by that tag. The "+" popup is rebuilt on each tap and hands
 * choices to MainMenuListener, asking for camera permission first when scanning needs it. The
 * realtime listener is registered in onStart and removed in onStop, so events reach the activity
 * only while it is visible.
 */
package com.cysara.xiuliao

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.chat2.FriendRequestCoroutine
import app.chat2.MainMenuCoroutine
import app.chat2.MainMenuListener
import app.chat2.PrivilegeLoader
import app.chat2.RealtimeEventHandler
import app.chat2.updateBadge
import app.chat3.ContactsFragment
import app.chat3.ConversationListFragment
import app.chat3.MeFragment
import app.chat3.WebPageFragment
import app.realtime.MessageEventDispatcher
import app.remote.ChatRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The main screen: four bottom tabs (messages, contacts, the server's custom web tab, me), the
 * "+" menu, and the live refresh of friends and rooms.
 */
class MainActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var bottomNavigation: BottomNavigationView

    // The photo the QR scan takes is written here; MainMenuListener reads it back.
    var scanPhotoUri: Uri? = null
    /**
     * This is a field initializer because result launchers must be registered before the activity
     * reaches STARTED; cameraPermission below follows the same rule.
     */
    val takePictureLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture(), MainMenuListener(this))

    /**
     * Holds the tapped scan item during the permission request so the grant callback can replay
     * the tap; it stays null until a scan is tried without permission.
     */
    private var scanItem: MenuItem? = null
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanItem?.let { MainMenuListener(this).onMenuItemClick(it) }
        else Toast.makeText(this, "需要相机权限才能扫一扫", Toast.LENGTH_SHORT).show()
    }

    // Privileged users also get "create group" in the "+" menu.
    var canCreateGroup = false
    /**
     * The same instance lives as long as the activity, so onStop removes exactly the listener that
     * onStart added.
     */
    private val eventListener = RealtimeEventHandler(4, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repository = ChatRepository(this)
        bottomNavigation = findViewById(R.id.bottomNavigation)
        bottomNavigation.itemIconTintList = null // each tab's icon keeps its own colour
        // Returning showTab's true marks the tapped item as selected.
        bottomNavigation.setOnItemSelectedListener { item -> showTab(item.itemId) }
        findViewById<View>(R.id.mainAddButton).setOnClickListener { anchor ->
            val popup = PopupMenu(this, anchor)
            // The menu is rebuilt on every tap, so a change to canCreateGroup shows the next time
            // it opens; MainMenuListener gets ids 1, 2 and 3 through item.itemId.
            if (canCreateGroup) popup.menu.add(0, 1, 0, "发起群聊")
            popup.menu.add(0, 2, 0, "添加朋友")
            popup.menu.add(0, 3, 0, "扫一扫")
            popup.setOnMenuItemClickListener { item ->
                // The scan's camera needs its permission first; once granted, the scan goes on.
                if (item.itemId == 3 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    scanItem = item
                    cameraPermission.launch(Manifest.permission.CAMERA)
                    true
                } else MainMenuListener(this).onMenuItemClick(item)
            }
            popup.show()
        }
        // After recreation the fragment manager restores the tagged tab fragments itself, and
        // adding one again would create a duplicate.
        if (savedInstanceState == null) showTab(R.id.nav_chats)
        // MainMenuCoroutine is the coroutine body itself, so it is cancelled with lifecycleScope
        // when the activity is destroyed.
        lifecycleScope.launch(block = MainMenuCoroutine(this))
        lifecycleScope.launch { PrivilegeLoader(this@MainActivity).load() }
    }

    override fun onStart() {
        super.onStart()
        MessageEventDispatcher.addListener(eventListener)
        // The badge is recomputed each time the screen becomes visible again.
        lifecycleScope.launch { updateBadge() }
    }

    override fun onStop() {
        MessageEventDispatcher.removeListener(eventListener)
        super.onStop()
    }

    /** Shows the tab's fragment, creating it on first use; the others stay alive but hidden. */
    private fun showTab(itemId: Int): Boolean {
        val tag = "tab_$itemId"
        var fragment = supportFragmentManager.findFragmentByTag(tag)
        val transaction = supportFragmentManager.beginTransaction()
        // The identity filter keeps the target out of the hide set, and every other fragment the
        // manager holds is hidden, tagged or not.
        supportFragmentManager.fragments.filter { it !== fragment }.forEach { transaction.hide(it) }
        if (fragment == null) {
            // Any id other than nav_rooms, navCustom and nav_me, nav_chats included, gets the
            // conversation list.
            fragment = when (itemId) {
                R.id.nav_rooms -> ContactsFragment()
                // The custom tab's link is kept on its menu item as extra "link".
                R.id.navCustom -> WebPageFragment().apply {
                    // If the item has no intent or no "link" extra, the fragment receives a null
                    // "url".
                    arguments = bundleOf("url" to bottomNavigation.menu.findItem(R.id.navCustom).intent?.getStringExtra("link"))
                }
                R.id.nav_me -> MeFragment()
                else -> ConversationListFragment()
            }
            transaction.add(R.id.mainContainer, fragment, tag)
        } else {
            transaction.show(fragment)
        }
        // commitNow applies the transaction synchronously, so a tab() lookup right after it
        // already sees the new fragment.
        transaction.commitNow()
        return true
    }

    /**
     * A fragment that exists but has no view yet, or has lost it, counts as absent, and the
     * refresh calls below then do nothing.
     */
    private fun tab(itemId: Int): Fragment? =
        supportFragmentManager.findFragmentByTag("tab_$itemId")?.takeIf { it.view != null }

    fun refreshRooms() {
        (tab(R.id.nav_chats) as? ConversationListFragment)?.loadConversations(false)
    }

    fun refreshFriends() {
        (tab(R.id.nav_rooms) as? ContactsFragment)?.refreshContacts()
        lifecycleScope.launch { updateBadge() }
    }

    /**
     * coroutineScope waits for any children FriendRequestCoroutine launches in it and returns
     * whatever invoking it returns.
     */
    suspend fun sendFriendRequest(username: String) = coroutineScope {
        FriendRequestCoroutine(this@MainActivity, username)(this)
    }
}
