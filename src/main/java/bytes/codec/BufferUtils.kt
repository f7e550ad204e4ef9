package bytes.codec

import okio.Buffer
import okio.Options
import okio.Segment
import okio.asUtf8ToByteArray
import java.io.EOFException

/**
 * Digits sit in value order, so index n gives the lowercase hex digit for n in 0..15.
 */
val HEX_DIGITS = "0123456789abcdef".asUtf8ToByteArray()

@Throws(EOFException::class)
internal fun Buffer.readUtf8Line(newline: Long): String {
    // The newline > 0 guard keeps a '\n' at index 0 from reading index -1.
    return if (newline > 0 && this[newline - 1] == '\r'.code.toByte()) {
        // Read everything until '\r\n', then skip the '\r\n'.
        val result = readUtf8(newline - 1L)
        skip(2L)
        result

    } else {
        // Read everything until '\n', then skip the '\n'.
        val result = readUtf8(newline)
        skip(1L)
        result
    }
}

/**
 * Matches the longest option that prefixes the buffered bytes, without consuming any. Returns the
 * option index, or -1 for no match. Returns -2 when the data runs out mid-option and
 * selectTruncated is set; an empty buffer counts as truncated.
 */
fun Buffer.selectPrefix(options: Options, selectTruncated: Boolean = false): Int {
    val head = head
    if (head == null) return if (selectTruncated) -2 else -1

    var buffer = head.data
    var pos = head.pos
    var limit = head.limit

    val trie = options.trie
    var segment: Segment? = head
    var triePos = 0
    var result = -1

    // Each trie node starts with a prefix length and a result (-1 for none). A negative length is
    // a run of that many bytes to scan. A positive length is a count of single-byte choices
    // followed by their next steps. A next step >= 0 is a final option index, and a negative one
    // is the negated trie position of the next node.
    outer@ while (true) {
        val triePrefixLen = trie[triePos++]
        val trieResult = trie[triePos++]
        // Keeping the deepest result seen gives longest-match behaviour when a later byte fails.
        if (trieResult != -1) result = trieResult

        if (segment == null) break

        var nextStep: Int
        if (triePrefixLen < 0) {
            // Scan: every byte of the run must match the trie.
            val trieLimit = triePos + triePrefixLen * -1
            while (true) {
                // Masked because bytes are signed, while trie entries are 0..255.
                val segmentByte = buffer[pos++].toInt() and 0xff
                if (segmentByte != trie[triePos++]) return result
                val isLastByteInTriePrefix = triePos == trieLimit

                // If we've consumed the segment
                if (pos == limit) {
                    // Segments form a ring, so next always exists, and wrapping back to head means
                    // every byte was read.
                    segment = segment!!.next!!
                    pos = segment.pos
                    buffer = segment.data
                    limit = segment.limit

                    // Buffer exhausted.
                    if (segment === head) {
                        if (!isLastByteInTriePrefix) {
                            // Ran out of data before the run was complete.
                            break@outer
                        }
                        // A run completed at the exact end still needs the next node's result. The
                        // null segment stops the loop only after that result is recorded.
                        segment = null
                    }
                }

                if (isLastByteInTriePrefix) {
                    nextStep = trie[triePos]
                    break
                }
            }

        } else {
            // Select: look up the next byte among the trie's choices.
            val segmentByte = buffer[pos++].toInt() and 0xff
            val selectLimit = triePos + triePrefixLen
            while (true) {
                // No choice matched this byte, so fall back to the best match seen so far.
                if (triePos == selectLimit) return result
                if (segmentByte == trie[triePos]) {
                    nextStep = trie[triePos + triePrefixLen]
                    if (pos == limit) {
                        segment = segment!!.next!!
                        pos = segment.pos
                        buffer = segment.data
                        limit = segment.limit
                        if (segment === head) {
                            segment = null // It was exhausted as well.
                        }
                    }
                    break
                }
                triePos++
            }
        }

        if (nextStep >= 0) return nextStep
        triePos = -nextStep
    }

    if (selectTruncated) return -2 // We were truncated but selectTruncated is true.
    return result // We were truncated and selectTruncated is false.
}
