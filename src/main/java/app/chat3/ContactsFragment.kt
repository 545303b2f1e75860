/*
 * Shows a contact list that is filled from a per-user SharedPreferences cache when the view is
 * built, then refreshed from the repository. onViewCreated wires the buttons and restores the
 * cached friends, pending-request count and privileged flag. onStart registers the realtime
 * listener and calls refreshContacts, which asks for a friends version and calls refresh only when
 * needed. refresh updates the list, the badge and the create-group button, and writes each value
 * back to the cache. The friendsLoaded flag and refreshJob carry state between these steps.
 */
package app.chat3

import com.cysara.xiuliao.BuildConfig
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.model.Friend
import app.chat.model.SidebarItem
import app.chat2.RealtimeEventHandler
import app.net.ApiServiceFactory
import app.realtime.MessageEventDispatcher
import app.remote.ChatRepository
import app.ui.ActionHandler
import com.cysara.xiuliao.CreateGroupActivity
import com.cysara.xiuliao.FriendRequestsActivity
import com.cysara.xiuliao.MyGroupsActivity
import com.cysara.xiuliao.R
import com.cysara.xiuliao.UserSearchActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows cached contacts as soon as the view is built, then reconciles them with the repository
 * every time onStart() runs.
 */
class ContactsFragment : Fragment() {
    /**
     * Set in onViewCreated; cacheKey and OpenChatLambda read it, so touching them before the view
     * exists throws.
     */
    lateinit var repository: ChatRepository
    lateinit var adapter: ContactListAdapter
    lateinit var progressBar: ProgressBar
    lateinit var requestBadge: TextView
    lateinit var createGroupButton: View
    /**
     * Becomes true once a list has been shown, from cache or network; refresh uses it to decide on
     * the spinner, and refreshContacts uses it to force a reload.
     */
    var friendsLoaded = false
    /**
     * Keeps the latest refresh so a new call can cancel it; it also ends with the view's
     * lifecycle.
     */
    var refreshJob: Job? = null
    /**
     * Registered only between onStart and onStop.
     */
    val contactsListener = RealtimeEventHandler(8, this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_contacts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        repository = ChatRepository(requireContext())
        progressBar = view.findViewById(R.id.contactsProgress)
        requestBadge = view.findViewById(R.id.contactsRequestBadge)
        adapter = ContactListAdapter(ActionHandler(13, this@ContactsFragment))
        view.findViewById<RecyclerView>(R.id.contactsRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@ContactsFragment.adapter
        }
        view.findViewById<View>(R.id.searchFriendsButton).setOnClickListener {
            startActivity(Intent(requireContext(), UserSearchActivity::class.java))
        }
        view.findViewById<View>(R.id.friendRequestsButton).setOnClickListener {
            startActivity(Intent(requireContext(), FriendRequestsActivity::class.java))
        }
        view.findViewById<View>(R.id.myGroupsButton).setOnClickListener {
            startActivity(Intent(requireContext(), MyGroupsActivity::class.java))
        }
        view.findViewById<View>(R.id.searchContacts).setOnClickListener {
            startActivity(Intent(requireContext(), UserSearchActivity::class.java))
        }
        createGroupButton = view.findViewById(R.id.contactsCreateGroupButton)
        // Hidden until the cache or the server reports privileged == true.
        createGroupButton.visibility = View.GONE
        createGroupButton.setOnClickListener {
            startActivity(Intent(requireContext(), CreateGroupActivity::class.java))
        }
        // The badge and button are restored only when a cached friends entry exists, even if that
        // JSON then fails to parse.
        val cachedFriends = prefs().getString(cacheKey("friends"), null)
        if (cachedFriends != null) {
            // Malformed JSON is swallowed here, which leaves friendsLoaded false, so the next
            // refresh reloads whatever version the server reports.
            runCatching { ApiServiceFactory.gson.fromJson<List<Friend>>(cachedFriends, FriendListType().type) }
                .onSuccess { friends ->
                    adapter.setItems(friends.toListItems())
                    friendsLoaded = true
                }
            // A missing count defaults to 0, which hides the badge; for example, 3 shows "3".
            val pending = prefs().getInt(cacheKey("pending"), 0)
            requestBadge.text = pending.toString()
            requestBadge.visibility = if (pending == 0) View.GONE else View.VISIBLE
            createGroupButton.visibility = if (prefs().getBoolean(cacheKey("privileged"), false)) View.VISIBLE else View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is added before the refresh starts and is removed in onStop.
        MessageEventDispatcher.addListener(contactsListener)
        refreshContacts()
    }

    override fun onStop() {
        MessageEventDispatcher.removeListener(contactsListener)
        super.onStop()
    }

    // Reloads when nothing is cached yet or the version reported by the server differs from the cached one.
    fun refreshContacts() {
        refreshJob?.cancel()
        // Uses the view lifecycle scope so a refresh still running when the view is destroyed gets
        // cancelled.
        refreshJob = viewLifecycleOwner.lifecycleScope.launch {
            repository.getFriendsVersion().onSuccess { version ->
                if (!friendsLoaded || version != prefs().getString(cacheKey("version"), null)) {
                    refresh(version)
                }
            }.onFailure {
                // With a null version none gets stored, so the next refresh checks again.
                refresh(null)
            }
        }
    }

    private suspend fun refresh(version: String?) {
        // The spinner appears only when nothing is on screen yet, so it never covers a list from
        // the cache.
        progressBar.visibility = if (friendsLoaded) View.GONE else View.VISIBLE
        // The three calls run one after another, and the spinner stays up until all of them
        // return.
        val friendsResult = repository.getFriends()
        val requestsResult = repository.getFriendRequests()
        val capabilitiesResult = repository.fetchCurrentUser()
        progressBar.visibility = View.GONE
        // On failure the shown list and the cache stay as they were, and only a toast appears.
        friendsResult.onSuccess { friends ->
            adapter.setItems(friends.toListItems())
            prefs().edit().putString(
                cacheKey("friends"),
                ApiServiceFactory.gson.toJson(friends),
            ).apply()
            friendsLoaded = true
        }.onFailure {
            Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
        }
        // A failed request fetch is ignored, so the previous badge stays.
        requestsResult.onSuccess { requests ->
            requestBadge.text = requests.size.toString()
            requestBadge.visibility = if (requests.isEmpty()) View.GONE else View.VISIBLE
            prefs().edit().putInt(cacheKey("pending"), requests.size).apply()
        }
        capabilitiesResult.onSuccess { capabilities ->
            createGroupButton.visibility = if (capabilities.privileged == true) View.VISIBLE else View.GONE
            prefs().edit().putBoolean(cacheKey("privileged"), capabilities.privileged == true).apply()
        }.onFailure {
            Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
        }
        // The version is stored only if all three calls succeed, so after any failure the cached
        // version stays old and the next start reloads.
        if (version != null && friendsResult.isSuccess && requestsResult.isSuccess && capabilitiesResult.isSuccess) {
            prefs().edit().putString(cacheKey("version"), version).apply()
        }
    }

    // Scopes cached values to the server and the signed-in user.
    fun cacheKey(name: String): String = "${BuildConfig.API_BASE_URL}|${repository.sessionStore.currentUser() ?: "anonymous"}|$name"

    /**
     * One preferences file serves every server and user; cacheKey keeps their entries apart.
     */
    fun prefs(): SharedPreferences = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun List<Friend>.toListItems(): List<SidebarItem> {
        // An empty list still gets the section header plus one placeholder row with an empty id,
        // so the list never looks blank.
        if (isEmpty()) {
            return listOf(
                SidebarItem.Section(getString(R.string.contacts_section)),
                SidebarItem.Contact("", getString(R.string.contacts_empty), "", ChatUtils.pickAvatarColor("?"), false),
            )
        }
        val items = mutableListOf<SidebarItem>()
        items += SidebarItem.Section(getString(R.string.contacts_section))
        forEach { friend ->
            val preferred = if (friend.accountCancelled) {
                "已销号"
            } else {
                // A blank remark falls through, so the name comes from displayName, then username.
                friend.remark?.takeIf(String::isNotBlank) ?: friend.displayName ?: friend.username
            }
            // Cancelled accounts get fixed name and subtitle labels and are marked disabled.
            items += SidebarItem.Contact(
                id = friend.username,
                name = preferred,
                status = if (friend.accountCancelled) "该账号已销号" else getString(R.string.contacts_subtitle),
                avatarColor = ChatUtils.pickAvatarColor(preferred),
                accountCancelled = friend.accountCancelled,
            )
        }
        return items
    }

    /**
     * The subclass keeps the List<Friend> element type, which Gson needs to rebuild Friend objects
     * from the cached JSON.
     */
    private class FriendListType : com.google.gson.reflect.TypeToken<List<Friend>>()

    private companion object {
        const val PREFS_NAME = "im_contacts_cache"
    }
}
