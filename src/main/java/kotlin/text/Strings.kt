/*
 * Forwards each call to one Kotlin standard-library String or CharSequence function. Some reorder
 * parameters so the text is not first, and F, R, U, Z, a0, c0 and n fix one argument to a
 * constant. The functions share no state and depend on no call order.
 */
package kotlin.text

import kotlin.sequences.Sequence

fun A(text: String, other: String): Int = text.lastIndexOf(other)

fun B(text: String): Sequence<String> = text.lineSequence()

fun C(text: String): List<String> = text.lines()

/**
 * D(5, "42") gives "00042"; text of width or longer is returned unchanged, and a negative width
 * throws IllegalArgumentException.
 */
fun D(width: Int, text: String): String = text.padStart(width, '0')

fun E(text: String): String = text.prependIndent()

/**
 * Matches text from thisOffset against the first length chars of "Infinity", ignoring case:
 * F("-inf", 1, 3) is true; an out-of-range offset or a length above 8 gives false instead of
 * throwing.
 */
fun F(text: String, thisOffset: Int, length: Int): Boolean =
    text.regionMatches(thisOffset, "Infinity", 0, length, ignoreCase = true)

fun G(text: String, prefix: String): String = text.removePrefix(prefix)

fun H(text: String, suffix: String): String = text.removeSuffix(suffix)

fun I(n: Int, text: String): String = text.repeat(n)

fun J(text: String, oldChar: Char, newChar: Char): String = text.replace(oldChar, newChar)

fun K(text: String, oldValue: String, newValue: String): String = text.replace(oldValue, newValue)

fun L(text: String, delimiters: CharArray): List<String> = text.split(*delimiters)

fun M(startIndex: Int, text: String, prefix: String): Boolean =
    text.startsWith(prefix, startIndex, ignoreCase = true)

fun N(text: String, prefix: String): Boolean =
    text.startsWith(prefix, ignoreCase = true)

fun O(prefix: Char, text: String): Boolean = text.startsWith(prefix)

fun P(startIndex: Int, text: String, prefix: String): Boolean =
    text.startsWith(prefix, startIndex)

fun Q(text: String, prefix: String): Boolean = text.startsWith(prefix)

/**
 * Gives everything after the first filename=\" marker, closing quote included, or "upload.bin"
 * when the marker is absent.
 */
fun R(text: String): String = text.substringAfter("filename=\"", "upload.bin")

fun S(text: String): String = text.substringAfter('$')

fun T(text: String, delimiter: String): String = text.substringAfter(delimiter)

/**
 * U("photo.jpeg") gives "jpeg"; with no dot the result is empty, not the whole text as in V.
 */
fun U(text: String): String = text.substringAfterLast('.', "")

fun V(delimiter: Char, text: String): String = text.substringAfterLast(delimiter)

fun W(delimiter: Char, text: String): String = text.substringBefore(delimiter)

fun X(text: String, delimiter: String): String = text.substringBefore(delimiter)

fun Y(delimiter: Char, text: String): String = text.substringBeforeLast(delimiter)

fun Z(text: String): String = text.substringBeforeLast(".")

fun a0(text: String): String = text.takeLast(4)

fun b0(text: String): CharSequence = (text as CharSequence).trimEnd()

/**
 * Only trailing chars found in chars are removed from the constant; with no chars it comes back
 * whole.
 */
fun c0(vararg chars: Char): String = "http://203.0.113.1:19086/".trimEnd(*chars)

fun d0(text: String): String = text.trimMargin()

fun m(builder: java.lang.StringBuilder) {
    builder.clear()
}

/**
 * The 8 is an end index, not a length: n(chars, 3) gives the chars at indices 3 to 7, and a
 * startIndex above 8 or an array shorter than 8 throws.
 */
fun n(chars: CharArray, startIndex: Int): String = chars.concatToString(startIndex, 8)

fun o(text: String, other: String): Boolean = text.contains(other, ignoreCase = true)

fun p(sequence: CharSequence, char: Char): Boolean = sequence.contains(char)

fun q(sequence: CharSequence, other: String): Boolean = sequence.contains(other)

fun r(text: String): String = text.drop(1)

fun s(text: String, suffix: String): Boolean = text.endsWith(suffix, ignoreCase = true)

fun t(char: Char, text: String): Boolean = text.endsWith(char)

fun u(text: String, suffix: String): Boolean = text.endsWith(suffix)

/**
 * Two nulls compare equal; a null and a non-null do not.
 */
fun v(text: String?, other: String?): Boolean = text.equals(other, ignoreCase = true)

// Bit 2 of the mask means the start index takes its default value.
fun w(sequence: CharSequence, char: Char, startIndex: Int, mask: Int): Int =
    sequence.indexOf(char, if ((mask and 2) != 0) 0 else startIndex)

fun x(text: String, other: String): Int = text.indexOf(other)

fun y(text: String): Char = text.last()

// Bit 2 of the mask means the start index takes its default value.
fun z(sequence: CharSequence, char: Char, startIndex: Int, mask: Int): Int =
    sequence.lastIndexOf(char, if ((mask and 2) != 0) sequence.lastIndex else startIndex)
