/*
 * Returns true when the trimmed string is null, empty or made only of asterisks, since all() on an
 * empty string is true.
 */
package app.chat.model

fun String?.isMaskedIdentity(): Boolean {
    val raw = this?.trim().orEmpty()
    return raw.all { it == '*' }
}
