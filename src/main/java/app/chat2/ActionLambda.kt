/*
 * Packs three unrelated callbacks into one Function1, where kind picks the behaviour and decides
 * how the four constructor values and the argument are cast. Kind 0 resets PIN-entry state and
 * shows a text, kind 1 forwards to LocalMessageCache.saveDraftStatic and returns its result, and
 * any other kind runs a query over the argument and returns CachedMessageRow objects. A value that
 * does not match the type its kind expects fails with ClassCastException at the cast.
 */
package app.chat2

import android.widget.TextView
import app.remote.LocalMessageCache
import cache.CacheDao
import cache.CachedMessageRow
import com.cysara.xiuliao.RedPacketActivity
import java.io.Serializable
import kotlin.jvm.internal.Ref

class ActionLambda(
    val first: Serializable,
    val second: Any,
    val third: Any,
    val fourth: Serializable,
    val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Every kind other than 0 and 1, including negative values, falls into the query branch.
        when (kind) {
            0 -> {
                // unlock and reset the PIN entry, then show the message
                val input = p1 as String
                (first as Ref.BooleanRef).element = false
                // The buffer is cleared before updateDotMarkers runs, so the markers are redrawn
                // for an empty PIN, the same reset that onError in PinDigitClickListener performs.
                val pinBuffer = second as StringBuilder
                pinBuffer.clear()
                RedPacketActivity.updateDotMarkers(fourth as ArrayList<*>, pinBuffer)
                (third as TextView).text = input
                return Unit
            }
            1 -> {
                val c = p1 as CacheDao
                return LocalMessageCache.saveDraftStatic(
                    first as String,
                    second as String,
                    third as LocalMessageCache,
                    fourth as String,
                    c
                )
            }
            else -> {
                // query rows: two fixed bindings followed by one binding per mode
                val sql = first as String
                val draftType = second as String
                val draftKey = third as String
                val modes = fourth as ArrayList<*>
                val connection = p1 as x2.a_2
                val statement = connection.j0(sql)
                val results = mutableListOf<CachedMessageRow>()
                try {
                    statement.J(1, draftType)
                    statement.J(2, draftKey)
                    // Positions continue after the two fixed values: with modes ["a", "b"], "a"
                    // goes to 3 and "b" to 4, so the SQL needs 2 + modes.size placeholders.
                    modes.forEachIndexed { index, mode -> statement.J(index + 3, mode as String) }
                    // Column positions are looked up once by name and then reused for every row.
                    val colAccountKey = T4.l_2.q(statement, "accountKey")
                    val colRoomId = T4.l_2.q(statement, "roomId")
                    val colEventId = T4.l_2.q(statement, "eventId")
                    val colTimestamp = T4.l_2.q(statement, "timestamp")
                    val colPayload = T4.l_2.q(statement, "payload")
                    while (statement.a0()) {
                        results.add(
                            CachedMessageRow(
                                timestamp = statement.I(colTimestamp),
                                accountKey = statement.i(colAccountKey),
                                roomId = statement.i(colRoomId),
                                eventId = statement.i(colEventId),
                                payload = statement.i(colPayload)
                            )
                        )
                    }
                } finally {
                    // Runs whether the loop finishes or throws, so the statement is closed before
                    // any exception leaves this method.
                    statement.close()
                }
                // A query with no rows returns an empty list, not null.
                return results
            }
        }
    }
}
