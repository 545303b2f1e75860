package app.chat2

import android.view.View
import android.widget.Toast
import app.chat.HexFormatter
import app.comparison.MessageComparator
import com.cysara.xiuliao.MyGroupsActivity
import kotlin.sequences.u

class GroupsLoader(private val activity: MyGroupsActivity) {

    suspend fun load() {
        activity.repository.fetchPrivacySettings()
            .onSuccess { result ->
                val list = result
                    .asSequence()
                    .filter(HexFormatter(11))
                    .u(MessageComparator(10))
                    .map(HexFormatter(12))
                    .toList()
                activity.adapter.setItems(list)
                activity.emptyText.visibility =
                    if (list.isEmpty()) View.VISIBLE else View.GONE
            }
            .onFailure {
                Toast.makeText(activity, it.message ?: "群组加载失败", Toast.LENGTH_SHORT).show()
            }
        activity.loading.visibility = View.GONE
    }
}
