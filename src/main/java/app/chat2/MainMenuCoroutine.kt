/*
 * Fetches the app home tab and applies it to the navCustom item of the bottom navigation. The item
 * takes the tab's name as its title and an intent with a "link" extra, and is visible only when
 * that link is not blank. A failed fetch leaves the item unchanged.
 */
package app.chat2

import android.content.Intent
import app.chat.model.AppHomeTab
import com.cysara.xiuliao.MainActivity
import kotlinx.coroutines.CoroutineScope

class MainMenuCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = activity.repository.fetchAppHomeTab()
        if (result.isSuccess) {
            val tab = result.getOrNull() as AppHomeTab
            val customItem = activity.bottomNavigation.menu.findItem(com.cysara.xiuliao.R.id.navCustom)
            // A blank tab name falls back to the default string resource.
            customItem.title = tab.name.ifBlank { activity.getString(com.cysara.xiuliao.R.string.nav_custom) }
            customItem.intent = Intent().putExtra("link", tab.link)
            customItem.isVisible = tab.link.isNotBlank()
        }
    }
}
