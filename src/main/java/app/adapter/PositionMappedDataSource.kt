/*
 * Base class for data sources whose adapter positions mix source items with extra non-source
 * slots. Subclasses supply loading, lookup and release. The base maps an adapter position to a
 * source position by subtracting how many non-source slots sit at or before it. The scope and
 * notification callbacks are lateinit and must be assigned before anything reads them.
 */
package app.adapter

import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.CoroutineScope

abstract class PositionMappedDataSource<T>(nonSourcePositions: Collection<Int> = emptyList()) {

    lateinit var scope: CoroutineScope
    lateinit var onChanged: () -> Unit
    lateinit var onInvalidated: () -> Unit
    lateinit var onCleared: () -> Unit
    lateinit var onItemRangeInserted: (positionStart: Int, itemCount: Int) -> Unit
    lateinit var onItemRangeChanged: (positionStart: Int, itemCount: Int) -> Unit
    lateinit var updateCallback: ListUpdateCallback

    /**
     * Sorted ascending, and duplicates are kept, so a repeated position is counted twice.
     */
    var sortedNonSourcePositions: List<Int> = nonSourcePositions.toList().sortedWith(IntAscendingComparator())

    abstract fun hasItemAt(position: Int): Boolean
    abstract fun isItemLoaded(position: Int): Boolean
    abstract suspend fun loadItem(position: Int): T
    abstract fun getItem(position: Int): T
    abstract fun reload()
    abstract fun release()

    class IntAscendingComparator : Comparator<Int> {
        override fun compare(first: Int, other: Int) :Int
        {
            return first.compareTo(other)
        }
    }

    // Number of non-source positions at or before the given adapter position
    open fun countNonSourcePositionsUpTo(position : Int) : Int {

        // The loop scans the whole list and does not stop at the first larger entry. Example: with
        // slots {0, 3}, position 5 gives 2 and position 2 gives 1.
        var count = 0
        sortedNonSourcePositions.forEach { nonSourcePosition ->
            count += if (nonSourcePosition <= position) {
                1
            } else {
                0
            }
        }

        return count
    }

    open fun toSourcePosition(position : Int) : Int {
        // Example: with slots {0, 3}, adapter position 5 maps to 5 - 2 = 3 and position 3 maps to
        // 3 - 2 = 1.
        return position - countNonSourcePositionsUpTo(position)
    }
}
