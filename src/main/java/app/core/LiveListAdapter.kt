package app.core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import app.adapter.PositionMappedDataSource

class LiveListAdapter<T>(
    private val lifecycleOwner: LifecycleOwner,
    private val liveData: LiveData<List<T>>,
    private val reverse: Boolean = false,
    private val onInsertAtFront: (() -> Unit)? = null
) : PositionMappedDataSource<T>() {
    private var items: List<T> = emptyList()

    private fun onLiveDataChanged(newItems: List<T>) {
        // Same size is handled as an in-place update, a shrink as a full change and growth as an
        // insert.
        if (newItems.size == items.size) {
            // Determine changes
            val changedItems: MutableList<IntRange> = mutableListOf()

            newItems.forEachIndexed { i, v ->
                val checkValue = items[if (reverse) items.size - i - 1 else i]
                if (v != checkValue) {
                    val rangeIterator = changedItems.iterator()
                    var existed = false

                    while (rangeIterator.hasNext()) {
                        val range = rangeIterator.next()

                        // Adjacent changed indices join an existing range; for example changes at
                        // 2, 3 and 4 give one range 2..4 and one emit of (2, 3).
                        if (i + 1 == range.first) {
                            existed = true
                            changedItems.remove(range)
                            changedItems.add(IntRange(i, range.last))
                            break
                        } else if (i - 1 == range.last) {
                            existed = true
                            changedItems.remove(range)
                            changedItems.add(IntRange(range.first, i))
                            break
                        }
                    }

                    if (!existed) {
                        changedItems.add(IntRange(i, i))
                    }
                }
            }


            // Now we have a range of the changed items, notify about them.
            val rangeIterator = changedItems.iterator()

            while (rangeIterator.hasNext()) {
                val range = rangeIterator.next()
                // items is kept reversed in reverse mode, so the adapter rows are mirrored too.
                onItemRangeChanged(if (reverse) items.size - range.last - 1 else range.first, range.last - range.first + 1)
            }
        } else if (newItems.size < items.size) {
            // Which items went is unknown, so every row is refreshed.
            onChanged()
        } else {
            // Notify items inserted
            
            if (reverse && onInsertAtFront != null) {
                onInsertAtFront.invoke()
            }

            // The list grew; with reverse, new items show at the front, otherwise
            // after the old end.
            onItemRangeInserted(if (reverse) 0 else items.size, newItems.size - items.size)
        }

        items = if (reverse) newItems.reversed() else newItems
    }

    override suspend fun loadItem(position: Int): T = getItem(position)
    override fun getItem(position: Int): T = items[position]
    override fun reload() {}

    fun size(): Int = items.size
    override fun isItemLoaded(position: Int): Boolean = hasItemAt(position)
    /**
     * Negative positions also return true here.
     */
    override fun hasItemAt(position: Int): Boolean = items.size > position

    override fun release() {
        // Observing starts only when release is called; until then items stays empty.
        liveData.observe(lifecycleOwner) { onLiveDataChanged(it) }
    }
}
