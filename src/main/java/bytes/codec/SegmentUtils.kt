/*
 * Maps a byte position in a SegmentedByteString to a segment index by binary-searching its
 * directory for pos + 1.
 */
package bytes.codec

import okio.SegmentedByteString

internal fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
    var low = fromIndex
    var high = toIndex - 1
    while (low <= high) {
        val mid = low + high ushr 1
        val midVal = this[mid]
        if (midVal < value)
            low = mid + 1
        else if (midVal > value)
            high = mid - 1
        else
            return mid // value found
    }
    return -(low + 1)  // value not found
}

internal fun SegmentedByteString.segment(pos: Int): Int {
    val index = directory.binarySearch(pos + 1, 0, segments.size)
    // inv() turns a miss -(low + 1) back into low, e.g. -3 becomes 2.
    return if (index >= 0) index else index.inv()
}
