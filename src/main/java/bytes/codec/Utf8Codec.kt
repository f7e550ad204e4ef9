/*
 * Holds helpers over UTF-8 bytes and hex characters. utf8Size decodes a byte array by hand and
 * counts the UTF-16 chars taken by its first codePointCount code points. It gives -1 on malformed
 * sequences, control characters or U+FFFD. commonWrite copies a slice of a ByteString's bytes into
 * a Buffer, and parseHexDigit turns one hex character into its value.
 */
package bytes.codec

import okio.Buffer
import okio.ByteString

/**
 * Index n holds the lowercase hex character for n, so index 11 is 'b'.
 */
val HEX_DIGIT_CHARS = "0123456789abcdef".toCharArray()

/**
 * The result counts UTF-16 chars: a code point below 0x10000 adds 1 and a supplementary one adds
 * 2. The target is checked before each code point is added, so codePointCount 0 gives 0. Example:
 * bytes 61 F0 9F 98 80 62 with codePointCount 2 add 1 for 'a' and 2 for the four-byte sequence,
 * then stop at 'b' and return 3.
 */
fun ByteArray.utf8Size(codePointCount: Int): Int {
    var i = 0
    var byteCount = 0
    var codePoint = 0
    val size = this.size
    outer@ while (i < size) {
        val b0 = this[i].toInt()
        if (b0 >= 0) {
            // 0xxxxxxx
            if (codePoint++ == codePointCount) return byteCount
            // Since && binds tighter than ||, a code point other than \n or \r in the C0 range (up
            // to 0x1f) or the C1 range (0x7f to 0x9f) is rejected, and so is U+FFFD.
            if (b0 != '\n'.code &&
                b0 != '\r'.code &&
                (b0 <= 0x1f || b0 >= 0x7f && b0 <= 0x9f) || b0 == 0xfffd
            ) return -1
            byteCount += when {
                b0 < 0x10000 -> 1
                else -> 2
            }
            i++

            while (i < size && this[i] >= 0) {
                val b = this[i++].toInt()
                if (codePoint++ == codePointCount) return byteCount
                if (b != '\n'.code &&
                    b != '\r'.code &&
                    (b <= 0x1f || b >= 0x7f && b <= 0x9f) || b == 0xfffd
                ) return -1
                byteCount += when {
                    b < 0x10000 -> 1
                    else -> 2
                }
            }

        } else {
            when {
                // A signed lead byte of the form 110xxxxx lies in -64..-33, so shifting it right
                // by 5 leaves -2. The next two branches use shifts of 4 and 3 for three- and
                // four-byte leads.
                b0 shr 5 == -2 -> {
                    // Every rejection first rechecks the target: if codePointCount code points are
                    // already counted, the bad bytes lie past them and the count so far is
                    // returned instead of -1.
                    if (size <= i + 1) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    val b1 = this[i].toInt()
                    val b2 = this[i + 1].toInt()
                    if (b2 and 0xc0 != 0x80) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }

                    // XOR with 0xf80 cancels the sign extension and the marker bits. Example: C3
                    // A9 gives b1 = -61 and b2 = -87; (-61 shl 6) xor -87 is 0xf69, and xor 0xf80
                    // gives 0xe9.
                    val codePointInt = b1 shl 6 xor b2 xor 0xf80
                    // A value below 0x80 fits in one byte, so this two-byte form is rejected as
                    // overlong.
                    if (codePointInt < 0x80) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }

                    if (codePoint++ == codePointCount) return byteCount
                    if (codePointInt != '\n'.code &&
                        codePointInt != '\r'.code &&
                        (codePointInt <= 0x1f || codePointInt >= 0x7f && codePointInt <= 0x9f) ||
                        codePointInt == 0xfffd
                    ) return -1
                    byteCount += when {
                        codePointInt < 0x10000 -> 1
                        else -> 2
                    }
                    i += 2
                }

                b0 shr 4 == -2 -> {
                    if (size <= i + 2) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    val b1 = this[i].toInt()
                    val b2 = this[i + 1].toInt()
                    if (b2 and 0xc0 != 0x80) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    val b3 = this[i + 2].toInt()
                    if (b3 and 0xc0 != 0x80) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    // -0x1e080 cancels the sign extension and marker bits of a 1110/10/10
                    // sequence, as 0xf80 does for two bytes.
                    val codePointInt = b1 shl 12 xor
                            (b2 shl 6) xor b3 xor -0x1e080
                    // Below 0x800 the form is overlong, and 0xd800..0xdfff are surrogate halves,
                    // which UTF-8 may not encode.
                    if (codePointInt < 0x800) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    if (codePointInt in 0xd800..0xdfff) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }

                    if (codePoint++ == codePointCount) return byteCount
                    if (codePointInt != '\n'.code &&
                        codePointInt != '\r'.code &&
                        (codePointInt <= 0x1f || codePointInt >= 0x7f && codePointInt <= 0x9f) ||
                        codePointInt == 0xfffd
                    ) return -1
                    byteCount += when {
                        codePointInt < 0x10000 -> 1
                        else -> 2
                    }
                    i += 3
                }

                b0 shr 3 == -2 -> {
                    if (size <= i + 3) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    val b1 = this[i].toInt()
                    val b2 = this[i + 1].toInt()
                    if (b2 and 0xc0 != 0x80) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    val b3 = this[i + 2].toInt()
                    if (b3 and 0xc0 != 0x80) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    val b4 = this[i + 3].toInt()
                    if (b4 and 0xc0 != 0x80) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    // 0x381f80 cancels the sign extension and marker bits of an 11110/10/10/10
                    // sequence.
                    val codePointInt = b1 shl 18 xor
                            (b2 shl 12) xor
                            (b3 shl 6) xor
                            b4 xor 0x381f80
                    // A four-byte form must decode to 0x10000..0x10ffff outside the surrogate
                    // range, or it is rejected.
                    if (codePointInt > 0x10ffff) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    if (codePointInt in 0xd800..0xdfff) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }
                    if (codePointInt < 0x10000) {
                        if (codePoint == codePointCount) return byteCount
                        return -1
                    }

                    if (codePoint++ == codePointCount) return byteCount
                    if (codePointInt != '\n'.code &&
                        codePointInt != '\r'.code &&
                        (codePointInt <= 0x1f || codePointInt >= 0x7f && codePointInt <= 0x9f) ||
                        codePointInt == 0xfffd
                    ) return -1
                    // Values reaching here are at least 0x10000, so each needs a surrogate pair
                    // and adds 2.
                    byteCount += when {
                        codePointInt < 0x10000 -> 1
                        else -> 2
                    }
                    i += 4
                }

                else -> {
                    // Lead bytes that match no pattern are invalid here, such as a lone 10xxxxxx
                    // continuation byte or 0xf8 and above.
                    if (codePoint == codePointCount) return byteCount
                    return -1
                }
            }
        }
    }
    // Reached when the array ends before codePointCount code points are counted, so the total for
    // the whole array is returned.
    return byteCount
}

fun ByteString.commonWrite(buffer: Buffer, offset: Int, byteCount: Int) {
    // Copies byteCount bytes of this ByteString's data, starting at offset; range checking is left
    // to Buffer.write.
    buffer.write(data, offset, byteCount)
}

/**
 * Either letter case is accepted, so 'B' gives 'B'.code - 'A'.code + 10 = 11. Any other character
 * throws IllegalArgumentException naming that character.
 */
internal fun Char.parseHexDigit(): Int {
    return when (this) {
        in '0'..'9' -> this.code - '0'.code
        in 'a'..'f' -> this.code - 'a'.code + 10
        in 'A'..'F' -> this.code - 'A'.code + 10
        else ->throw IllegalArgumentException("Unexpected hex digit: $this")
    }
}
